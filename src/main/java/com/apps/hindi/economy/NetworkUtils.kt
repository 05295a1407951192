package com.apps.hindi.economy

import android.app.Activity
import android.widget.ImageView
import com.apps.hindi.economy.dialog.ProgressBarDialog
import com.apps.hindi.economy.util.HTTPManager
import com.apps.hindi.economy.util.ZipFileDownloader
import com.apps.hindi.economy.util.ZipFileDownloaderListener
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import org.json.JSONObject

/**
 * Fetches [url] as a JSON object; the handler runs on the UI thread with
 * (isReceived, HTTP code or -1, object, error message).
 */
fun httpGetJSON(activity: Activity, url: String, handler: (Boolean, Int, JSONObject?, String?) -> Unit) {
    HTTPManager.getJSON(activity, url, handler)
}

/**
 * Downloads [url] into filesDir/[zipFile] while a progress dialog shows [title] and [message],
 * unpacks it into filesDir/[targetFolder] and deletes the zip. [dataSize] is the expected size in
 * bytes. On success the dialog closes and [handler] runs; on failure the dialog closes, a
 * "download failed" message is shown and [failHandler] runs. Both run on the UI thread.
 */
fun downloadZipFile(activity: Activity, zipFile: String, targetFolder: String, dataSize: Int, title: String,
                    message: String, url: String, handler: () -> Unit, failHandler: () -> Unit) {
    val dialog = ProgressBarDialog(activity)
    dialog.show()
    dialog.setDialog(title, message)
    dialog.setProgress(0)

    val listener = object : ZipFileDownloaderListener() {
        override fun zipFileDownloading(percentage: Int) {
            activity.runOnUiThread {
                dialog.setProgress(percentage)
            }
        }

        override fun zipFileDownloadCompleted() {
            activity.runOnUiThread {
                dialog.dismiss()
                handler()
            }
        }

        override fun zipFileFailed() {
            activity.runOnUiThread {
                dialog.dismiss()
                showMessageDialog(activity,
                        activity.getString(R.string.download_failed),
                        activity.getString(R.string.check_internet_message))
                failHandler()
            }
        }
    }

    ZipFileDownloader(activity, zipFile, targetFolder, dataSize, listener, true).execute(url)
}

/**
 * Loads the image at [url] into [imageView] with Universal Image Loader, showing placeholders
 * while loading and on failure. Images are cached in memory and on disk.
 */
fun showImage(activity: Activity, url: String, imageView: ImageView) {
    val imageLoader = ImageLoader.getInstance()
    if (!imageLoader.isInited) {
        imageLoader.init(ImageLoaderConfiguration.Builder(activity).build())
    }

    val options = DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.image_loading)
        .showImageOnFail(R.drawable.image_not_found)
        .showImageForEmptyUri(R.drawable.image_not_found)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build()

    imageLoader.displayImage(url, imageView, options)
}
