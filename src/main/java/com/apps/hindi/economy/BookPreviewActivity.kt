/*
 * Shows the details of the store book held in the application's bookData and lets the user
 * download its zip. A successful download logs a Firebase event and disables the button. It then
 * appends an entry to the shelf string in shared preferences, records the book with the
 * application, and offers a dialog that opens BookReaderActivity. A failed download only logs a
 * failure event. Every view is filled from the one bookData read in onCreate.
 */
package com.apps.hindi.economy

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.apps.hindi.economy.data.BookData
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_book_preview.*

class BookPreviewActivity : AppCompatActivity() {

    // Set at the start of onCreate before any other use, and read for bookData, adsRemoved and the
    // downloaded-books record.
    lateinit var app: ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_preview)

        app = application as ReaderApplication

        // Prepare toolbar
        book_preview_toolbar.setTitle("")
        val navIcon = ContextCompat.getDrawable(this@BookPreviewActivity, R.drawable.btn_back_material)
        navIcon?.setColorFilter(
                ContextCompat.getColor(this@BookPreviewActivity, R.color.colorAccent),
                PorterDuff.Mode.SRC_ATOP)
        book_preview_toolbar.setNavigationIcon(navIcon)
        book_preview_toolbar.setNavigationOnClickListener {
            finish()
        }

        // finish() only schedules closing, and onCreate keeps running, so the null check on
        // bookData further down is still what keeps the views from being filled.
        if (app.bookData == null) {
            finish()
        }


        // Show banner ad
            if (!app.adsRemoved) {
                // The banner is requested only while ads have not been removed.
                showBanner(this@BookPreviewActivity, store_book_preview_ad_banner)
            }

        // Firebase
        val fbAnalytics = FirebaseAnalytics.getInstance(this@BookPreviewActivity)

        // Book data
        val bookData = app.bookData

        // Copying into a local val lets the compiler treat bookData as non-null inside this block,
        // including in the download callbacks that capture it.
        if (bookData != null) {
            book_preview_title_text.text = bookData.title
            book_preview_author_text.text = bookData.author
            book_preview_publisher_text.text = "Publish: ${bookData.published}"
            book_preview_desc_text.text = bookData.desc
            book_preview_keywords_text.text = bookData.tags.joinToString(", ")
            book_preview_comments.text = bookData.comments.joinToString("\n\n")
            // The size is shown in kilobytes as stored, for example 350 becomes "350KB".
            book_preview_book_size.text = "${bookData.downloadSize}KB"

            // Cover address is base + "books/store/hindi/" + id + ".png", so id 12 gives
            // ".../books/store/hindi/12.png".
            val url = AppConstants.ContentURL + "books/store/hindi/" + bookData.id + ".png"
            showImage(this@BookPreviewActivity, url, book_preview_cover_img)

            book_preview_download_btn.setOnClickListener {
                // The zip and its target folder are both named after the book id. dataSize
                // converts the stored kilobytes to bytes, for example 350 * 1024 = 358400. handler
                // runs on success and failHandler on failure.
                downloadZipFile(this@BookPreviewActivity,
                        zipFile = "${bookData.id}.zip",
                        targetFolder = bookData.id.toString(),
                        dataSize = bookData.downloadSize * 1024,
                        title = getString(R.string.please_wait),
                        message = getString(R.string.book_download_message),
                        url = AppConstants.ContentURL + "books/store/hindi/" + bookData.id + ".zip",
                        handler = {
                            // Update firebase about download
                            sendFirebaseEvent(fbAnalytics, "download_${bookData.id}")

                            // Update button state
                            book_preview_download_btn.text = "COMPLETED"
                            book_preview_download_btn.isEnabled = false

                            // Add book data string to shelf item
                            updateShelf(bookData)

                            // Add book into downloaded books list
                            app.bookDownloaded(bookData.id)

                            // Show download completed dialog
                            showMessage(this@BookPreviewActivity,
                                    title = getString(R.string.download_finished),
                                    desc = getString(R.string.book_download_finished_message),
                                    handler = {
                                        val readIntent = Intent(this@BookPreviewActivity, BookReaderActivity::class.java)
                                        readIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        readIntent.putExtra("BookId", bookData.id)
                                        readIntent.putExtra("PageId", 0)

                                        // Book promo mode
                                        if (intent.getBooleanExtra("IS_BOOK_PROMO", false)) {
                                            // In promo mode the reader opens at the section and
                                            // chapter the launching intent carried, each
                                            // defaulting to 1 if absent. The page is always 0.
                                            readIntent.putExtra("SectionId", intent.getIntExtra("SectionId", 1))
                                            readIntent.putExtra("ChapterId", intent.getIntExtra("ChapterId", 1))
                                        } else {
                                            // Without promo mode the reader starts at section 1,
                                            // chapter 1.
                                            readIntent.putExtra("SectionId", 1)
                                            readIntent.putExtra("ChapterId", 1)
                                        }

                                        startActivity(readIntent)
                                    }
                            )
                        },
                        failHandler = {
                            // Update firebase about download fail
                            sendFirebaseEvent(fbAnalytics, "download_fail_${bookData.id}")
                        }
                )
            }

        }

    }

    // Appends one entry per call with no duplicate check, so downloading the same book twice adds
    // two entries. Entries are joined by "~~" and the fields inside an entry by "~". For example,
    // an empty shelf plus id 5 gives "5~1~1~0~0~2~0~false", and adding id 7 gives
    // "5~1~1~0~0~2~0~false~~7~1~1~0~0~2~0~false".
    fun updateShelf(book: BookData) {
        val shelfPref = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        // getString returns the non-null default "" when the key is missing, which is what the !!
        // relies on.
        val shelfStr = shelfPref.getString("StoreShelfBooks", "")!!
        val shelfItem = "$shelfStr${if (shelfStr.isNotBlank()) "~~" else ""}${book.id}~1~1~0~0~2~0~false"
        val editor = shelfPref.edit()
        editor.putString("StoreShelfBooks", shelfItem)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

}
