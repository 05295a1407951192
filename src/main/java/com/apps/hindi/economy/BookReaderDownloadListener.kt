/*
 * Passes zip download progress, completion and failure to a progress dialog in BookReaderActivity.
 * Each callback is posted through runOnUiThread so the dialog and message dialogs are touched on
 * the UI thread. Completion and failure both dismiss the dialog and show a message before running
 * their optional callback.
 */
package com.apps.hindi.economy

import com.apps.hindi.economy.dialog.ProgressBarDialog
import com.apps.hindi.economy.util.ZipFileDownloaderListener

class BookReaderDownloadListener(private val activity: BookReaderActivity,
                                 private val dialog: ProgressBarDialog,
                                 private val handler: (() -> Unit)? = null,
                                 private val failHandler: (() -> Unit)? = null): ZipFileDownloaderListener() {

    override fun zipFileDownloading(percentage: Int) {
        activity.runOnUiThread {
            dialog.setProgress(percentage)
        }
    }

    override fun zipFileDownloadCompleted() {
        activity.runOnUiThread {
            dialog.dismiss()
            showMessageDialog(activity,
                    activity.resources.getString(R.string.download_finished),
                    activity.resources.getString(R.string.assets_downloaded_message))
            // Runs after the message dialog is shown. A null handler means nothing extra happens.
            handler?.invoke()
        }

    }

    override fun zipFileFailed() {
        activity.runOnUiThread {
            dialog.dismiss()
            showMessageDialog(activity,
                    activity.resources.getString(R.string.download_failed),
                    activity.resources.getString(R.string.check_internet_message))
            // Runs after the failure message is shown. A null failHandler means nothing extra
            // happens.
            failHandler?.invoke()
        }

    }

}
