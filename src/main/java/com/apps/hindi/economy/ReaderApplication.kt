package com.apps.hindi.economy

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import com.apps.hindi.economy.data.BookData
import com.apps.hindi.economy.data.BookMeta
import com.apps.hindi.economy.data.BookmarkData
import com.apps.hindi.economy.data.ShelfBookData
import com.apps.hindi.economy.data.StoreData
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.json.JSONObject

/**
 * Holds the loaded store and the book being shown, and every stored setting of the app. Stored
 * values live in the "whiture.reader.pref" preferences, the same file the activities use.
 */
class ReaderApplication : Application() {

    /** The store as last loaded by loadStoreJSON. */
    var storeData: StoreData = StoreData()

    /**
     * The book the preview and the reader show. Written through setBookData; the setter's JVM
     * name differs so that it does not clash with setBookData(BookData?).
     */
    @set:JvmName("assignBookData")
    var bookData: BookData? = null

    /** Set when a book was downloaded; LaunchActivity refreshes the store on its next resume. */
    var hasBookDownloaded: Boolean = false

    private val pref: SharedPreferences
        get() = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }

    // Ads

    val adsRemoved: Boolean
        get() = pref.getBoolean("AdsRemoved", false)

    fun setAdsRemoved() {
        pref.edit().putBoolean("AdsRemoved", true).apply()
    }

    /** True when the remove-ads banner of the store tabs is not to be shown. */
    val adsRemovedBannerPref: Boolean
        get() = pref.getBoolean("AdsRemovedBanner", false)

    // Shelf

    /** The books on the shelf, in the order of "StoreShelfBooks". */
    val shelfBooks: List<ShelfBookData>
        get() = (pref.getString("StoreShelfBooks", "") ?: "")
            .split("~~")
            .filter { it.isNotBlank() }
            .map { ShelfBookData.fromString(it) }

    val shelfBookIds: List<Int>
        get() = shelfBooks.map { it.bookId }

    /**
     * Puts book 9009, which ships in the assets, on the shelf unless it is there already.
     */
    fun addPackagedBookToShelf() {
        if (shelfBookIds.contains(9009)) return

        val shelfStr = pref.getString("StoreShelfBooks", "") ?: ""
        val shelfItem = "$shelfStr${if (shelfStr.isNotBlank()) "~~" else ""}9009~1~1~0~0~2~0~false"
        pref.edit().putString("StoreShelfBooks", shelfItem).apply()
    }

    /**
     * Called when a book has been downloaded, so that the store refreshes.
     */
    fun bookDownloaded(id: Int) {
        log("Book downloaded: $id")
        hasBookDownloaded = true
    }

    // Bookmarks

    /**
     * The bookmarks of "PrefBookmarks" in their stored order (entries joined by "~~").
     */
    fun getBookmarks(): Array<BookmarkData> =
        (pref.getString("PrefBookmarks", "") ?: "").trim()
            .split("~~")
            .filter { it.isNotBlank() }
            .map { BookmarkData.fromString(it) }
            .toTypedArray()

    fun setBookmarkResetInformed() {
        pref.edit().putBoolean("IS_BOOKMARK_RESET_SHOWN", true).apply()
    }

    // Store

    fun loadStoreJSON(json: JSONObject) {
        storeData = StoreData.fromJSON(json)
    }

    /** The version of the store held in filesDir; 1 is the version in the assets. */
    var storeVersionNo: Int
        get() = pref.getInt("StoreVersionNo", 1)
        set(value) = pref.edit().putInt("StoreVersionNo", value).apply()

    /**
     * Finds the book in the given store JSON; null when it is not there.
     */
    fun getBookData(json: JSONObject, bookId: Int): BookData? =
        StoreData.fromJSON(json).books.firstOrNull { it.id == bookId }

    fun setBookData(book: BookData?) {
        bookData = book
    }

    /**
     * Sets the book with this id from the loaded store, or null when the store does not hold it.
     */
    fun setBookData(bookId: Int) {
        bookData = storeData.books.firstOrNull { it.id == bookId }
    }

    /**
     * Reads a book's book_meta.json: from the assets for the packaged book 9009, else from
     * filesDir/<bookId>/. Null when the file is missing.
     */
    fun loadBookMeta(bookId: Int): BookMeta? {
        val stream = try {
            if (bookId == 9009) assets.open("book_meta.json")
            else FileInputStream(File(filesDir, "$bookId/book_meta.json"))
        } catch (e: IOException) {
            return null
        }
        val text = stream.bufferedReader().use { it.readText() }
        return BookMeta.fromJSON(JSONObject(text))
    }

    fun hasLocalAssetFile(folder: String, name: String): Boolean = File(folder, name).exists()

    // Device

    @Suppress("DEPRECATION")
    fun isDeviceOnline(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    var fcmDeviceToken: String
        get() = pref.getString("FcmDeviceToken", "") ?: ""
        set(value) = pref.edit().putString("FcmDeviceToken", value).apply()

    /** Stores the first start's time; LaunchActivity calls it while the key is absent. */
    fun setAppOpened() {
        pref.edit().putLong("IS_INSTALL_DATE_RECEIVED", System.currentTimeMillis()).apply()
    }

    // Rating

    /**
     * Counts this start and tells whether to ask for a rating: from the 5th counted start on,
     * unless the user rated or refused.
     */
    fun canRatingNowShown(): Boolean {
        val timesPlayed = pref.getInt("TotalTimesPlayed", 0) + 1
        pref.edit().putInt("TotalTimesPlayed", timesPlayed).apply()

        return timesPlayed >= 5
                && !pref.getBoolean("UserRated", false)
                && !pref.getBoolean("UserDenied", false)
    }

    fun setUserRated() {
        pref.edit().putBoolean("UserRated", true).apply()
    }

    /** "Later": the count of starts begins again. */
    fun resetTotalTimesPlayed() {
        pref.edit().putInt("TotalTimesPlayed", 0).apply()
    }

    fun setUserDenied() {
        pref.edit().putBoolean("UserDenied", true).apply()
    }

    // Reader

    fun hasUserShownGestureHelp(): Boolean = pref.getBoolean("GestureHelpShown", false)

    fun userHasShownGestureHelp() {
        pref.edit().putBoolean("GestureHelpShown", true).apply()
    }
}
