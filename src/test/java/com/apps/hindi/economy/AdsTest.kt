/*
 * Robolectric tests for the ad behaviour: the exit dialog on back, the launch banner, the
 * interstitial shown before a book's first page and between chapters, and what changes once ads
 * are removed. The helpers open the first book from the home list, pick chapters from the
 * navigation drawer and move the shadow clock forward five minutes. Each tap is followed by
 * waitFor so that background work and posted messages run before the checks.
 */
package com.apps.hindi.economy

import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.hindi.economy.dialog.ExitDialog
import com.google.android.gms.ads.AdView
import com.google.firebase.FirebaseApp
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class AdsTest : AppTest() {

    private fun reader(a: LaunchActivity): ActivityController<BookReaderActivity> {
        // This is done before the tap, so the reader built below starts with the help already
        // marked as shown.
        app.userHasShownGestureHelp()
        a.supportFragmentManager.fragments.first().requireView().findViewById<RecyclerView>(R.id.fragment_category_home_list)
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Idling for one second lets the click's delayed work run before the started intent is
        // taken from the launch activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return Robolectric.buildActivity(BookReaderActivity::class.java, shadowOf(a).nextStartedActivity).setup()
    }

    private fun BookReaderActivity.pageShown() = findViewById<View>(R.id.pageAnimator).visibility == View.VISIBLE

    private fun BookReaderActivity.tapChapter(title: String) {
        val l = findViewById<ExpandableListView>(R.id.navDrawerList)
        // Only rows currently laid out as children are searched, so the title must be visible in
        // the drawer, and first throws when none matches.
        val v = (0 until l.childCount).map { l.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.nav_menu_chapter_title)?.text == title }
        l.performItemClick(v, l.getPositionForView(v), 0)
    }

    /**
     * waitFor { true } idles the main looper once, letting the tap's queued work run.
     */
    private fun BookReaderActivity.chapter(title: String) { tapChapter(title); waitFor { true } }

    /**
     * Advancing the shadow clock by five minutes lets the tests that follow expect a fresh
     * interstitial on the next chapter change.
     */
    private fun fiveMinutes() { ShadowSystemClock.advanceBy(Duration.ofMinutes(5)); waitFor { true } }

    /** Back with ads on asks in the exit dialog with its ad; cancel stays, EXIT leaves. */
    @Test fun backAsksBeforeExit() {
        val a = launch().get()
        a.onBackPressed()
        val d = dialog() as ExitDialog
        assertTrue(d.isShowing)
        assertTrue(d.findViewById<LinearLayout>(R.id.exit_dialog_ad_container).getChildAt(0) is AdView)
        d.click(R.id.btn_dialog_cancel)
        // Cancel must both close the dialog and keep the activity running.
        assertFalse(d.isShowing || a.isFinishing)
        a.onBackPressed(); dialog().click(R.id.btn_dialog_ok)
        assertTrue(a.isFinishing)
    }

    /** Nothing bought, banner; the first page after the ad; an interstitial between chapters at most every 5 minutes. */
    @Test fun adsShowWithoutPurchase() {
        val a = launch().get(); waitFor { true }
        assertFalse(app.adsRemoved)
        assertTrue(a.findViewById<LinearLayout>(R.id.book_launch_ad_banner).getChildAt(0) is AdView)
        val r = reader(a).get()
        val ad = dialog()
        assertTrue("Ad" in texts(ad.window!!.decorView)); assertFalse(r.pageShown())
        ad.dismiss(); waitFor { true }
        assertTrue(r.pageShown())
        r.chapter("बाज़ार और प्रतियोगिता")
        // assertSame shows that no new dialog opened, because this chapter change came within five
        // minutes of the first ad.
        assertSame(ad, dialog()); assertTrue(r.pageShown())
        fiveMinutes()
        r.chapter("माँग और पूर्ति")
        val ad2 = dialog()
        // A different, showing dialog is the second interstitial, and the page stays hidden until
        // it is dismissed.
        assertNotSame(ad, ad2); assertTrue(ad2.isShowing); assertFalse(r.pageShown())
        ad2.dismiss(); waitFor { true }
        assertTrue(r.pageShown())
    }

    /** An interstitial that cannot show, as the reader was left while a chapter loaded, still lets the page show. */
    @Test fun adFailsToShow() {
        val a = launch().get(); waitFor { true }
        val c = reader(a)
        val r = c.get()
        dialog().dismiss(); waitFor { true }
        fiveMinutes()
        r.tapChapter("बाज़ार और प्रतियोगिता")
        val ad = dialog()
        // Pausing and stopping the reader while the ad is pending must still end with the page
        // visible and no further dialog created.
        c.pause().stop(); waitFor { true }
        assertTrue(r.pageShown()); assertSame(ad, dialog())
    }

    /** With ads removed: no banner, no interstitial, no exit dialog. */
    @Test fun noAdsWhenRemoved() {
        app.setAdsRemoved()
        val a = launch().get(); waitFor { true }
        assertEquals(View.GONE, a.findViewById<View>(R.id.book_launch_ad_banner).visibility)
        val r = reader(a).get()
        assertTrue(r.pageShown())
        fiveMinutes()
        r.chapter("बाज़ार और प्रतियोगिता")
        assertTrue(r.pageShown())
        a.onBackPressed()
        assertTrue(a.isFinishing)
        // getLatestDialog is null, so not even the exit dialog was opened during this test.
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** The token request fails without Play services; HTMLActivity's event goes through FirebaseAnalytics. */
    @Test fun firebase() {
        val a = launch("html_link" to "https://books.cdn.example/x.html").get()
        assertFalse(FirebaseApp.getApps(app).isEmpty())
        // The token failure is detected through its log tag, since Play services are absent under
        // Robolectric.
        waitFor { ShadowLog.getLogsForTag("WHILOGS_DEVICE_TOKEN").any { it.msg == "getInstanceId failed" } }
        assertEquals("", app.fcmDeviceToken)
        // follow asserts that HTMLActivity was the next activity started and sets it up.
        follow(a, HTMLActivity::class.java)
    }
}
