/*
 * Lists saved bookmarks and lets the user open or delete each one. onCreate loads the bookmark
 * array from the application and binds BookmarksAdapter, whose rows read that same field. A tap
 * asks whether to open or delete. Opening passes the bookmark's values to BookReaderActivity.
 * Deleting edits the stored "~~"-separated preference string directly, then reloads the array from
 * the application and binds a fresh adapter.
 */
package com.apps.hindi.economy

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.apps.hindi.economy.data.BookmarkData

class BookmarkActivity : AppCompatActivity() {

    private lateinit var app: ReaderApplication
    /**
     * Loaded in onCreate and reloaded after each delete; the adapter's count and rows come from
     * this field, so it must be set before the adapter is bound.
     */
    private lateinit var bookmarks: Array<BookmarkData>

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks)

        app = application as ReaderApplication
        bookmarks = app.getBookmarks()

        // Runs after bookmarks is set, since the banner decision depends on whether any exist.
        adBannerVisibility()

        val color = ContextCompat.getColor(this, R.color.colorAccent)

        findViewById<Toolbar>(R.id.bookmarks_toolbar).title = "Bookmarks"
        findViewById<Toolbar>(R.id.bookmarks_toolbar).setTitleTextColor(color)
        val drawable = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        // Tints the back icon with the accent colour, using BlendModeColorFilter on Q and later
        // and the deprecated PorterDuff form before that, both with SRC_ATOP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            @Suppress("DEPRECATION")
            drawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        findViewById<Toolbar>(R.id.bookmarks_toolbar).navigationIcon = drawable
        // The back arrow closes the screen.
        findViewById<Toolbar>(R.id.bookmarks_toolbar).setNavigationOnClickListener { finish() }
        // The ListView shows this text instead of rows whenever the adapter's count is zero.
        findViewById<ListView>(R.id.bookmarks_list).emptyView =
            findViewById<TextView>(R.id.bookmarks_not_available_text)

        findViewById<ListView>(R.id.bookmarks_list).adapter = BookmarksAdapter()
        findViewById<ListView>(R.id.bookmarks_list).
        setOnItemClickListener { _, _, position, _ ->
            askUser(this, "Please Select", "What do you want to do?",
                Pair("Open") { openBookmarks(position) },
                Pair("Delete") { deleteBookmarks(position) }
            )
        }

    }


    private fun adBannerVisibility() {
        // The banner appears only when ads are not removed and at least one bookmark exists;
        // otherwise GONE hides it and frees its space.
        if (!app.adsRemoved && bookmarks.isNotEmpty()) {
            val layout = findViewById<LinearLayout>(R.id.store_bookmark_ad_banner)
            showBanner(this, layout)
        } else
            findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).visibility = View.GONE
    }

    fun openBookmarks(position: Int) {
        val intent = Intent(this, BookReaderActivity::class.java)
        bookmarks[position].setValuesToIntent(intent)
        // The application's book data is set before the reader screen starts.
        app.setBookData(bookmarks[position].bookId)
        startActivity(intent)
    }

    fun deleteBookmarks(position: Int) {

        val settings = getSharedPreferences(
            "whiture.reader.pref",
            Context.MODE_PRIVATE
        )

        var bookmarks = settings.getString("PrefBookmarks", "")
        bookmarks = bookmarks!!.trim()
        Log.e("WHILOGS", bookmarks)
        val entries = bookmarks.split("~~").toMutableList()
        // Relies on the list position matching the entry order in the stored string.
        var removedBookmark = entries[position]

        // With more than one bookmark, one neighbouring separator goes with the entry, the
        // trailing one for position 0 and the leading one otherwise. For "A~~B~~C" at position 1,
        // the removed text is "~~B", start is 1, and removeRange(1, 4) leaves "A~~C". At position
        // 0, "A~~" is removed from 0, leaving "B~~C".
        if (this.bookmarks.size > 1) {
            removedBookmark = if (position == 0) entries[position] + "~~"
            else "~~" + entries[position]
        }

        // Only the entry at the position is removed: it starts after the entries before it.
        val start = if (position == 0) 0 else entries.subList(0, position).joinToString("~~").length
        val newPrefString = bookmarks.removeRange(start, start + removedBookmark.length)

        val editor = settings.edit()
        editor.putString("PrefBookmarks", newPrefString)
        editor.apply()

        showMessage(
            this, "Bookmarks",
            "The bookmarked page has been deleted from your favorites list."
        ) {}
        // A new adapter makes the list redraw with the reloaded data; the banner is hidden once
        // nothing is left but is not shown again here.
        this.bookmarks = app.getBookmarks()
        if (this.bookmarks.isEmpty()) {
            findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).visibility = View.GONE
        }
        findViewById<ListView>(R.id.bookmarks_list).adapter = BookmarksAdapter()

    }

    /**
     * Backed by the activity's bookmarks array rather than ArrayAdapter's own item list, which
     * stays empty, so getCount is overridden to report the real size.
     */
    private inner class BookmarksAdapter : ArrayAdapter<String>(this, R.layout.fragment_bookmark) {

        override fun getCount(): Int {
            return bookmarks.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val bookmark = bookmarks[position]

            @SuppressLint("ViewHolder") val view: View
            val holder: ViewHolder

            // A new row is inflated and its child views are cached in a ViewHolder on its tag; a
            // recycled row reuses that holder instead of looking the views up again.
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                holder = ViewHolder()
                holder.thumbnail = view.findViewById(R.id.fragment_book_thumbnail_img)
                holder.sectionView = view.findViewById(R.id.fragment_section_title)
                holder.chapterView = view.findViewById(R.id.fragment_chapter_title)
                holder.contentView = view.findViewById(R.id.fragment_book_content)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            // The thumbnail address is built from the bookmark's bookId.
            showImage(
                this@BookmarkActivity,
                "https://cdn.example/books/store/hindi/${bookmark.bookId}.png",
                holder.thumbnail
            )
            holder.sectionView.text = bookmark.sectionTitle
            holder.chapterView.text = bookmark.chapterTitle
            holder.contentView.text = bookmark.content

            return view
        }
    }

    private class ViewHolder {
        lateinit var chapterView: TextView
        lateinit var sectionView: TextView
        lateinit var thumbnail: ImageView
        lateinit var contentView: TextView
    }
}
