/*
 * Shows HTML content in a WebView, taking the source from the launching intent's extras in a fixed
 * order: a bundled assets file first, then a url with an optional image, then a notification url.
 * Each load is logged to Firebase Analytics as "html_" plus its source. If none of these extras is
 * present, the user is told so and the screen closes after OK.
 */
package com.apps.hindi.economy

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

class HTMLActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val url = intent.getStringExtra("url")
        val imgUrl = intent.getStringExtra("img_url")
        val assetsFileName = intent.getStringExtra("HTML_ASSETS")
        val notifUrl = intent.getStringExtra("notif_url")

        if (assetsFileName != null) {
            findViewById<WebView>(R.id.web_view_html).loadUrl("file:///android_asset/$assetsFileName")
            sendFirebaseEvent(firebaseAnalytics, "html_$assetsFileName")
        } else if (url != null) {
            findViewById<WebView>(R.id.web_view_html).loadUrl(url)
            sendFirebaseEvent(firebaseAnalytics, "html_$url")
            // The image is shown only with a url; the assets and notification paths never load it.
            if(imgUrl != null) {
                // Create global configuration and initialize ImageLoader with this configuration
                val imageLoader = ImageLoader.getInstance()
                imageLoader.init(ImageLoaderConfiguration.Builder(this).build())

                // Placeholders cover loading, failure and an empty address, and the image is
                // cached both in memory and on disk.
                val options = DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.image_not_found)
                    .showImageForEmptyUri(R.drawable.image_not_found)
                    .showImageOnLoading(R.drawable.image_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build()

                imageLoader.displayImage(imgUrl, findViewById<ImageView>(R.id.img_detail_html), options)
            }
        } else if (notifUrl != null) {
            findViewById<WebView>(R.id.web_view_html).loadUrl(notifUrl)
            sendFirebaseEvent(firebaseAnalytics, "html_$notifUrl")
        } else
            informUser(
                    this,
                    "Sorry", "We do not currently have their search information",
                    Pair("OK", {
                        // Closing the screen is posted through runOnUiThread from the dialog's
                        // callback.
                        runOnUiThread {
                            finish()
                        }
                    })
            )
    }


    /**
     * Calls finish after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

}
