/*
 * Searches the loaded store for books matching the keyword and lists them with the store tabs' row
 * holder. onCreate takes the books from ReaderApplication.storeData, keeps one copy per id,
 * filters them and wraps the hits in a CategoryData. The adapter binds rows from that object with
 * one shared image loader and options, and each holder gets that same category. A tap comes back
 * through bookClicked with that category, sets the app's current book and opens the reader or the
 * preview.
 */
package com.apps.hindi.economy

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.hindi.economy.data.BookData
import com.apps.hindi.economy.data.CategoryData
import com.apps.hindi.economy.data.PagerData
import com.apps.hindi.economy.delegates.LaunchBookDelegate
import com.apps.hindi.economy.view.CategoryFragment
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

/**
 * Lists the store's books whose title, author, description or tags contain the "KEYWORD" extra,
 * ignoring case, in the rows of the store tabs. A tap opens the book as the store does.
 */
class StoreSearchActivity : AppCompatActivity(), LaunchBookDelegate {

    /**
     * Assigned in onCreate before the list exists, so bookClicked can always use it.
     */
    private lateinit var app: ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_search)

        app = application as ReaderApplication
        // With no extra the keyword is empty, and contains("") is true for every string, so every
        // book is listed.
        val keyword = intent.getStringExtra("KEYWORD") ?: ""

        val accentColor = ContextCompat.getColor(this, R.color.colorAccent)
        val toolbar = findViewById<Toolbar>(R.id.store_search_toolbar)
        toolbar.title = "Results for '$keyword'"
        toolbar.setTitleTextColor(accentColor)
        val navIcon = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        navIcon?.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        toolbar.navigationIcon = navIcon
        toolbar.setNavigationOnClickListener { finish() }

        // Each book once, even when several categories hold it
        val books = app.storeData.books
            .distinctBy { it.id }
            .filter { book ->
                (listOf(book.title, book.author, book.desc) + book.tags).any { it.contains(keyword, ignoreCase = true) }
            }
        // The rows and bookClicked share this object, so a tapped row's position indexes the same
        // pageData; for example, three hits give positions 0 to 2.
        val results = CategoryData("Results for '$keyword'", books.toMutableList<PagerData>())

        val notAvailableText = findViewById<TextView>(R.id.store_search_not_available_text)
        if (books.isEmpty()) {
            notAvailableText.text = getString(R.string.no_results_found)
            notAvailableText.visibility = View.VISIBLE
        } else {
            notAvailableText.visibility = View.GONE
        }

        val banner = findViewById<LinearLayout>(R.id.store_search_ad_banner)
        // An empty result shows only the no-results text, without a banner.
        if (!app.adsRemoved && books.isNotEmpty()) {
            showBanner(this, banner)
        } else {
            banner.visibility = View.GONE
        }

        val imageLoader = ImageLoader.getInstance()
        // ImageLoader is a process-wide singleton, so it is configured only on the first use.
        if (!imageLoader.isInited) {
            imageLoader.init(ImageLoaderConfiguration.Builder(this).build())
        }
        val imageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnFail(R.drawable.no_image)
            .build()

        val list = findViewById<RecyclerView>(R.id.store_search_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = object : RecyclerView.Adapter<CategoryFragment.BookPreviewViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                CategoryFragment.BookPreviewViewHolder(
                    layoutInflater.inflate(R.layout.fragment_book_view, parent, false),
                    results, this@StoreSearchActivity, this@StoreSearchActivity)

            override fun onBindViewHolder(holder: CategoryFragment.BookPreviewViewHolder, position: Int) =
                holder.setData(results.pageData[position], 0, imageLoader, imageOptions, this@StoreSearchActivity)

            override fun getItemCount() = results.pageData.size
        }
    }

    /**
     * A book on the shelf opens in the reader at its saved place, any other in its preview.
     */
    override fun bookClicked(category: CategoryData, position: Int) {
        // The cast holds because results is built from storeData.books, which holds only BookData.
        val book = category.pageData[position] as BookData
        // The preview and the reader show the book held in ReaderApplication.bookData, so it must
        // be set before either starts.
        app.setBookData(book)

        val shelfBook = app.shelfBooks.firstOrNull { it.bookId == book.id }
        val intent = if (shelfBook != null) {
            Intent(this, BookReaderActivity::class.java)
        } else {
            Intent(this, BookPreviewActivity::class.java)
        }
        // Only a shelf book has a saved place and settings to pass; the preview intent carries no
        // extras.
        shelfBook?.setValuesToIntent(intent)

        startActivity(intent)
    }
}
