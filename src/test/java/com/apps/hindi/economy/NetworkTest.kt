/*
 * Robolectric tests of behaviour that depends on the CDN: a store update, the promo tab, a book
 * download, a downloaded page background, the drawer's zip downloads and a zip that is missing.
 * Each test calls cdnUp or cdnDown just before the step that needs that state, and some switch it
 * partway to check both the success path and the failure path. Private helpers read the tab
 * titles, select a tab and return its list, click and advance the main looper, and open the reader
 * past its interstitial. The two reader tests both start from reader9009.
 */
package com.apps.hindi.economy

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.apps.hindi.economy.dialog.AppDialog
import com.apps.hindi.economy.dialog.ProgressBarDialog
import com.apps.hindi.economy.util.ZipFileDownloader
import com.apps.hindi.economy.util.ZipFileDownloaderListener
import com.apps.hindi.economy.view.PaperView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration

class NetworkTest : AppTest() {

    /**
     * Returns the tab titles in display order. The !! assumes that every index below tabCount has
     * a tab.
     */
    private fun tabs(a: LaunchActivity) = a.findViewById<TabLayout>(R.id.tabLayout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    private fun list(a: LaunchActivity, tab: Int): RecyclerView {
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        // Selecting a tab does not make its fragment's view at once, so this waits for it;
        // requireView on the next line would throw otherwise. The tag is "f" plus the position, so
        // tab 2 is looked up as "f2".
        waitFor { a.supportFragmentManager.findFragmentByTag("f$tab")?.view != null }
        return a.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView().findViewById(R.id.fragment_category_home_list)
    }

    /**
     * Idling the main looper for one second lets the work posted by the click, delayed work
     * included, run before the caller asserts anything.
     */
    private fun tap(v: View) { v.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    private fun title() = dialog().text(R.id.titleDialogTxt)

    private fun file(name: String) = File(app.filesDir, name)

    /**
     * This stays null until the left PaperView has a laid-out page, which is why reader() waits on
     * it.
     */
    private fun page(r: BookReaderActivity) = r.findViewById<PaperView>(R.id.leftPage).page

    /** Starts the reader [from] asked for, closes its interstitial and waits for the first page. */
    private fun reader(from: Activity): BookReaderActivity {
        // Called before the reader is followed, so it is already set when the reader starts.
        app.userHasShownGestureHelp()
        val r = follow(from, BookReaderActivity::class.java)
        // The interstitial is taken to be the latest showing dialog that is not an AppDialog. The
        // app's own dialogs are left alone, so they are not the ones dismissed.
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it.isShowing && it !is AppDialog } }
        dialog().dismiss()
        waitFor { page(r) != null }
        return r
    }

    /**
     * Opens the first row of the first tab. The name and the other tests take that row to be book
     * 9009, the book already on the shelf.
     */
    private fun reader9009(): BookReaderActivity {
        val a = launch().get()
        tap(list(a, 0).getChildAt(0))
        return reader(a)
    }

    /** The CDN's newer store is saved, announced and shown; the next start reads it from filesDir. */
    @Test
    fun storeUpdate() {
        // The CDN is brought up before launch so that the newer store is fetched during start-up.
        cdnUp()
        val a = launch().get()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("New books!..", title())
        // While the announcement shows, the old three tabs are still in place. The new tab appears
        // only after the dialog's maybe button, inserted at index 2.
        assertEquals(listOf("पुस्तकें", "ऐप्स", "Our Games"), tabs(a))
        dialog().click(R.id.maybeDialogBtn)
        val updated = listOf("पुस्तकें", "ऐप्स", "नई पुस्तकें", "Our Games")
        assertEquals(updated, tabs(a))
        assertEquals(2, app.storeVersionNo)
        assertTrue(file("store-hi.json").exists())
        // With the CDN down, the second launch can only get the four tabs from the saved
        // store-hi.json.
        cdnDown()
        val b = launch().get()
        waitFor { true }
        assertEquals(updated, tabs(b))
    }

    /** "Our Games" lists the promo feed and a tap opens the app's store page; offline it asks to check the connection. */
    @Test
    fun ourGames() {
        cdnUp()
        // The tab is found by its title because its index moves when an updated store adds a tab
        // ahead of it, as storeUpdate shows.
        fun ourGames(a: LaunchActivity) = list(a, tabs(a).indexOf("Our Games"))
        val a = launch().get()
        val games = ourGames(a)
        // Both counts are awaited so that getChildAt can reach every one of the five rows.
        waitFor { games.adapter?.itemCount == 5 && games.childCount == 5 }
        // The five rows give eight texts: two header rows ("Puzzle Games", "Kids Games") with one
        // text each, and three app rows with a title and a line each. That puts the apps at
        // children 1, 2 and 4, which the rating check and the tap below use.
        assertEquals(listOf("Puzzle Games", "Puzzle Path", "Slide the tiles to clear the path", "Word Hunt",
            "Find hidden words against the clock", "Kids Games", "Colour Match", "Match the colours, learn the names"), texts(games))
        assertEquals(listOf(R.drawable.rating_ten, R.drawable.rating_nine, R.drawable.rating_eight), listOf(1, 2, 4).map {
            shadowOf(games.getChildAt(it).findViewById<ImageView>(R.id.fragment_promo_app_rating).drawable).createdFromResId })
        // Child 2 is the Word Hunt app, so its tap starts that app's store page.
        tap(games.getChildAt(2))
        assertEquals("market://details?id=com.example.games.words", shadowOf(a).nextStartedActivity.dataString)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is replaced by a disconnected Wi-Fi NetworkInfo, so the next launch
        // sees no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // The check-connection text is looked up from the list's parent, since it sits beside the
        // list and not inside it.
        val offline = ourGames(launch().get()).parent as View
        assertTrue(offline.findViewById<View>(R.id.fragment_category_check_connection_txt).isShown)
    }

    /** Book 9010 downloads from its preview, goes on the shelf and opens in the reader; with the CDN down the failure shows. */
    @Test
    fun downloadBook() {
        // The CDN starts down so that the first download attempt fails.
        cdnDown()
        val a = launch().get()
        // Row 1 of the first tab is book 9010, which is not on the shelf, so the tap opens its
        // preview instead of the reader.
        tap(list(a, 0).getChildAt(1))
        val p = follow(a, BookPreviewActivity::class.java)
        val button = p.findViewById<Button>(R.id.book_preview_download_btn)
        button.performClick()
        waitFor { title() == p.getString(R.string.download_failed) }
        // After the failure the button stays enabled for a retry, and no section file has been
        // written.
        assertTrue(button.isEnabled)
        assertFalse(file("9010/section1.bml").exists())
        dialog().click(R.id.okDialogBtn)
        cdnUp()
        button.performClick()
        // This is checked right after the click, with no wait, so the progress dialog must be
        // shown at once.
        assertTrue(dialog() is ProgressBarDialog)
        // "COMPLETED" marks the end of the download; from then on the button is disabled.
        waitFor { button.text == "COMPLETED" }
        assertFalse(button.isEnabled)
        assertTrue(file("9010/book_meta.json").exists() && file("9010/section1.bml").exists())
        assertTrue(app.shelfBookIds.contains(9010) && app.hasBookDownloaded)
        assertEquals(p.getString(R.string.download_finished), title())
        // The maybe button of the finished dialog starts the reader from the preview, which
        // reader(p) then follows.
        dialog().click(R.id.maybeDialogBtn)
        val r = reader(p)
        assertEquals(9010, r.intent.getIntExtra("BookId", 0))
        // The page's command scripts are joined, and the result must contain a word from the
        // downloaded section's text.
        assertTrue(page(r)!!.commands.joinToString { it.script }.contains("बैंक"))
    }

    /** DarkGrey downloads its image and shows it behind the page; with the CDN down it falls back to Day. */
    @Test
    fun downloadedBackground() {
        val r = reader9009()
        cdnUp()
        val root = r.findViewById<RelativeLayout>(R.id.pageRootLayout)
        // Opens the tools dialog and picks DarkGrey, using the enum's value as the spinner
        // position.
        fun darkGrey() {
            r.findViewById<View>(R.id.readerMenuTools).performClick()
            dialog().findViewById<Spinner>(R.id.spinnerMode).setSelection(PageLayout.DarkGrey.value)
        }
        darkGrey()
        // With the CDN up, the image is fetched and set on the page root as a BitmapDrawable.
        waitFor { root.background is BitmapDrawable }
        assertTrue(file("bg_dark_grey.png").exists())
        // The saved image is deleted so that the second pick has to download it again, this time
        // with the CDN down.
        file("bg_dark_grey.png").delete()
        cdnDown()
        darkGrey()
        // When the download fails, the background falls back to a white ColorDrawable (Day) and
        // the download_failed title is shown.
        waitFor { (root.background as? ColorDrawable)?.color == Color.WHITE }
        assertEquals(r.getString(R.string.download_failed), title())
        r.onBackPressed()
        // On leaving the reader, background 0 (Day) is saved, not DarkGrey.
        assertEquals(0, pref.getInt("LastReadBackground", -1))
    }

    /** Download fonts and Download themes in the drawer unpack their zips into filesDir. */
    @Test
    fun drawerDownloads() {
        val r = reader9009()
        cdnUp()
        r.findViewById<View>(R.id.navMenuDownloadFonts).performClick()
        // The wait needs the font to exist and fonts.zip to be gone, so it only passes once the
        // zip has been unpacked and removed.
        waitFor { file("DejaVuSansMono.ttf").exists() && !file("fonts.zip").exists() }
        r.findViewById<View>(R.id.navMenuDownloadThemes).performClick()
        // The themes zip must unpack all four background images.
        waitFor { listOf("sepia", "green", "dark_grey", "lite_grey").all { file("bg_$it.png").exists() } }
    }

    /** A zip the CDN does not have (404) fails and unpacks nothing. */
    @Test
    fun missingZip() {
        cdnUp()
        var failed = false
        // Builds the downloader directly on a launched activity, with "x" as the folder it would
        // unpack into.
        ZipFileDownloader(launch().get(), "x.zip", "x", 10, object : ZipFileDownloaderListener() {
            override fun zipFileDownloading(percentage: Int) {}
            override fun zipFileDownloadCompleted() {}
            override fun zipFileFailed() { failed = true }
        }, true).execute(AppConstants.ContentURL + "books/none.zip")
        waitFor { failed }
        // After the failure, the folder "x" does not exist in filesDir.
        assertFalse(file("x").exists())
    }
}
