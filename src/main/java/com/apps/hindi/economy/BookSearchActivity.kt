/*
 * Searches every section file of one book for a keyword and lists, for each chapter, the first
 * line that contains it. onCreate reads the book id and keyword from the intent, styles the
 * toolbar, then posts the scan to the main looper. The scan fills searches, which the ad banner
 * check, the list adapter and the row click handler all read afterwards. Tapping a row opens the
 * reader at that row's section and chapter.
 */
package com.apps.hindi.economy

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.apps.hindi.economy.data.BookSearchData

import java.io.File
import java.io.FileInputStream

import kotlinx.android.synthetic.main.activity_book_search.*

class BookSearchActivity : AppCompatActivity() {
    
    private lateinit var app: ReaderApplication
    // Filled once by the posted scan; being lateinit, reading it before then throws.
    private lateinit var searches: Array<BookSearchData>
    // Stays -1 when the intent carries no BOOK_ID extra.
    private var bookId = -1
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_search)
        
        app = application as ReaderApplication
        
        bookId = intent.getIntExtra("BOOK_ID", -1)
        val keyword = intent.getStringExtra("KEYWORD")
        
        val accentColor = ContextCompat.getColor(this, R.color.colorAccent)
        
        book_search_toolbar.title = "Results for '$keyword'"
        book_search_toolbar.setTitleTextColor(accentColor)
        
        val navigateIcon = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            navigateIcon?.colorFilter = BlendModeColorFilter(accentColor, BlendMode.SRC_ATOP)
        } else {
            navigateIcon?.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        }
        book_search_toolbar.navigationIcon = navigateIcon
        book_search_toolbar.setNavigationOnClickListener {
            finish()
        }
        
        // The list shows this text instead of rows whenever the adapter reports a count of zero.
        book_search_list.emptyView = book_search_not_available_text
        // Runs after onCreate returns, still on the main thread, so the file scan and every view
        // update happen on the UI thread.
        Handler(Looper.getMainLooper()).post {
            val meta = app.loadBookMeta(bookId)
            val searches = ArrayList<BookSearchData>()
            
            meta?.sections?.forEach { section ->
                var chapterId: Int = 1
                // Only the first matching line of each chapter is listed
                var isContentAlreadyUpdated = false
                // Book 9009 reads its sections from bundled assets; any other id reads
                // filesDir/<bookId>/section<id>.bml.
                val stream = if (bookId == 9009) assets.open("section${section.id}.bml") else FileInputStream(File("${filesDir.absolutePath}/$bookId/section${section.id}.bml"))
                stream.bufferedReader().forEachLine { line ->
                    if (line.contains("~~chapter~~")) {
                        // A marker such as ~~chapter~~3 splits into "", "chapter" and "3", giving
                        // chapter 3. Chapters are 1-based, hence chapterId - 1 below. Resetting
                        // the flag lets the new chapter contribute one hit.
                        chapterId = line.split("~~")[2].toInt()
                        isContentAlreadyUpdated = false
                    } else if (!isContentAlreadyUpdated && !line.startsWith("~~") && line.isNotEmpty() && line.toLowerCase().contains(keyword!!.toLowerCase())) {
                        isContentAlreadyUpdated = true
                        searches.add(BookSearchData(section.title, section.chapters[chapterId - 1], line.trim(), section.id, chapterId))
                    }
                }
            }
            // Assigned before the banner check and the adapter, because both read this field.
            this.searches = searches.toTypedArray()
            adBannerVisibility()
            if (this.searches.isEmpty()) {
                book_search_not_available_text.text = "No results found!.."
            }
            book_search_list.adapter = SearchResultsAdapter()
            // Position equals the index in searches, since getCount returns its size.
            book_search_list.setOnItemClickListener { _, _, position, _ ->
                val data = this.searches[position]
                Intent(this, BookReaderActivity::class.java).apply {
                    putExtra("BookId", bookId)
                    putExtra("SectionId", data.sectionIndex)
                    putExtra("ChapterId", data.chapterIndex)
                    // Page 0 opens the chapter at its start, not at the matched line.
                    putExtra("PageId", 0)
                    startActivity(this)
                }
            }
        }
    }
    
    private fun adBannerVisibility() {
        // The banner shows only when ads are not removed and there is at least one result;
        // otherwise it is removed from layout.
        if (!app.adsRemoved && searches.isNotEmpty()) {
            showBanner(this, store_book_search_ad_banner)
        } else {
            store_book_search_ad_banner.visibility = View.GONE
        }
    }
    
    // Caches a row's child views in the row's tag so recycled rows skip findViewById.
    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var sectionView: TextView
        lateinit var chapterView: TextView
        lateinit var contentView: TextView
    }
    
    // Holds no items of its own; getCount and getView draw every row from searches.
    private inner class SearchResultsAdapter: ArrayAdapter<String>(this, R.layout.fragment_bookmark) {
        override fun getCount(): Int {
            return searches.size
        }
        
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val data = searches[position]
            val viewHolder: ViewHolder
            val view = when (convertView) {
                null -> {
                    val inflated = layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                    viewHolder = ViewHolder().apply {
                        thumbnail = inflated.findViewById(R.id.fragment_book_thumbnail_img)
                        sectionView = inflated.findViewById(R.id.fragment_section_title)
                        chapterView = inflated.findViewById(R.id.fragment_chapter_title)
                        contentView = inflated.findViewById(R.id.fragment_book_content)
                    }
                    inflated.tag = viewHolder
                    inflated
                }
                else -> {
                    // A recycled row already carries the holder attached when it was first
                    // inflated.
                    viewHolder = convertView.tag as ViewHolder
                    convertView
                }
            }
            // Every row gets the same thumbnail, chosen by bookId alone.
            showImage(this@BookSearchActivity, "https://cdn.bookstore.example/books/store/hindi/$bookId.png", viewHolder.thumbnail)
            viewHolder.apply {
                sectionView.text = data.sectionTitle
                chapterView.text = data.chapterTitle
                contentView.text = data.lineContent
            }
            return view
        }
        
    }
}
