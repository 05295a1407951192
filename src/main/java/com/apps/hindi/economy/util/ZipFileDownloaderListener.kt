package com.apps.hindi.economy.util

/**
 * Receives the progress and outcome of a [ZipFileDownloader]. All calls come from the
 * downloader's background thread; implementations post to the UI thread themselves.
 */
abstract class ZipFileDownloaderListener {

    /** Download progress, 0..100. */
    abstract fun zipFileDownloading(percentage: Int)

    /** The file was downloaded and unpacked. */
    abstract fun zipFileDownloadCompleted()

    /** The download or the unpacking failed. */
    abstract fun zipFileFailed()
}
