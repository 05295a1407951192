// The view properties that Kotlin Android Extensions generated from layout activity_book_search.xml.
package kotlinx.android.synthetic.main.activity_book_search

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.apps.hindi.economy.R

/**
 * Each getter runs findViewById again on every read, typed by the declared property type.
 */
val Activity.book_search_toolbar: Toolbar get() = findViewById(R.id.book_search_toolbar)
val Activity.book_search_list: ListView get() = findViewById(R.id.book_search_list)
/**
 * The property is declared as TextView, so the view under this id has to be a TextView when it is
 * read.
 */
val Activity.book_search_not_available_text: TextView get() = findViewById(R.id.book_search_not_available_text)
val Activity.store_book_search_ad_banner: LinearLayout get() = findViewById(R.id.store_book_search_ad_banner)
