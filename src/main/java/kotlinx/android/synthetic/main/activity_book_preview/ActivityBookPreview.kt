// The view properties that Kotlin Android Extensions generated from layout activity_book_preview.xml.
package kotlinx.android.synthetic.main.activity_book_preview

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.apps.hindi.economy.R

/**
 * Each getter calls findViewById on every read and caches nothing, so a caller that uses a view
 * repeatedly can keep it in a local.
 */
val Activity.book_preview_toolbar: Toolbar get() = findViewById(R.id.book_preview_toolbar)
val Activity.book_preview_title_text: TextView get() = findViewById(R.id.book_preview_title_text)
val Activity.book_preview_author_text: TextView get() = findViewById(R.id.book_preview_author_text)
val Activity.book_preview_publisher_text: TextView get() = findViewById(R.id.book_preview_publisher_text)
val Activity.book_preview_desc_text: TextView get() = findViewById(R.id.book_preview_desc_text)
val Activity.book_preview_keywords_text: TextView get() = findViewById(R.id.book_preview_keywords_text)
val Activity.book_preview_comments: TextView get() = findViewById(R.id.book_preview_comments)
val Activity.book_preview_book_size: TextView get() = findViewById(R.id.book_preview_book_size)
/**
 * The result is typed by the declared property type, so the view under this id has to be an
 * ImageView when the property is read.
 */
val Activity.book_preview_cover_img: ImageView get() = findViewById(R.id.book_preview_cover_img)
val Activity.book_preview_download_btn: Button get() = findViewById(R.id.book_preview_download_btn)
/**
 * The ad banner is exposed as its LinearLayout container rather than as an ad view.
 */
val Activity.store_book_preview_ad_banner: LinearLayout get() = findViewById(R.id.store_book_preview_ad_banner)
