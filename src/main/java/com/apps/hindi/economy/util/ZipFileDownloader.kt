/*
 * Fetches a zip over HTTP on a background thread, writes it to app storage, unpacks it and reports
 * progress and the outcome to a ZipFileDownloaderListener. execute starts the thread, which runs
 * download and then unzip in that order, and deletes the zip only after unpacking has finished.
 * Any exception from either step ends in zipFileFailed instead of zipFileDownloadCompleted, and
 * all listener calls are made on that background thread.
 */
package com.apps.hindi.economy.util

import android.app.Activity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

/**
 * Downloads a zip file into filesDir/[fileName] and unpacks it into filesDir/[folder] (filesDir
 * itself when [folder] is empty). [size] is the expected download size in bytes, used only for
 * the progress percentage. The zip file is deleted afterwards when [removeZipFile] is set.
 */
class ZipFileDownloader(private val activity: Activity,
                        private val fileName: String,
                        private val folder: String,
                        private val size: Int,
                        private val listener: ZipFileDownloaderListener,
                        private val removeZipFile: Boolean) {

    /** Starts the download of [url] on a background thread. */
    fun execute(url: String) {
        Thread {
            val zipFile = File(activity.filesDir, fileName)
            val targetFolder = if (folder.isEmpty()) activity.filesDir else File(activity.filesDir, folder)
            // Any exception in download or unzip, including one thrown by a listener progress
            // call, becomes false, so each execute reports exactly one outcome.
            val succeeded = try {
                download(url, zipFile)
                unzip(zipFile, targetFolder)
                if (removeZipFile) {
                    zipFile.delete()
                }
                true
            } catch (e: Exception) {
                false
            }

            if (succeeded) {
                listener.zipFileDownloadCompleted()
            } else {
                listener.zipFileFailed()
            }
        }.start()
    }

    private fun download(url: String, target: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // A non-200 status throws before anything is written, so the caller reports failure.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }

            var lastPercentage = 0
            // Zero is reported before the first byte; after that, a value is reported only when
            // the whole-number percentage changes, not once per buffer.
            listener.zipFileDownloading(0)
            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count == -1) break
                        output.write(buffer, 0, count)
                        total += count
                        // coerceAtLeast(1) avoids a division by zero when size is 0, and
                        // coerceAtMost caps the value at 100 when more bytes arrive than expected;
                        // for example, 3,000 of 12,000 bytes gives 300000 / 12000 = 25.
                        val percentage = (total * 100 / size.coerceAtLeast(1)).coerceAtMost(100).toInt()
                        if (percentage != lastPercentage) {
                            lastPercentage = percentage
                            listener.zipFileDownloading(percentage)
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun unzip(zip: File, targetFolder: File) {
        targetFolder.mkdirs()
        ZipFile(zip).use { zipFile ->
            for (entry in zipFile.entries()) {
                // Entry names keep their folder part, so nested files land in the matching
                // subfolders of targetFolder.
                val target = File(targetFolder, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    // Parent folders are created here as well, because a zip need not list
                    // directory entries before the files inside them.
                    target.parentFile?.mkdirs()
                    zipFile.getInputStream(entry).use { input ->
                        FileOutputStream(target).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        }
    }
}
