/*
 * Robolectric tests of the store screen and the screens it starts: book taps, tabs across
 * recreation, search, menu items, notification extras, the rate prompt, the bookmark-reset notice
 * and HTMLActivity. tap and tapRow lay a list out, click a row and advance the main looper in 50
 * ms steps until an activity start is recorded. started consumes that start, so each check sees
 * only the latest one. menu clicks an options item and returns its start, or null when nothing
 * starts.
 */
package com.apps.hindi.economy

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.apps.hindi.economy.view.CategoryFragment
import com.apps.hindi.economy.data.BookData
import com.apps.hindi.economy.dialog.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class StoreTest : AppTest() {

    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    private fun Intent.to(c: Class<*>) = assertEquals(c.name, component?.className)

    private fun store(id: String) = "market://details?id=$id"

    private fun tap(a: FragmentActivity, i: Int): Intent {
        lateinit var list: RecyclerView
        // list is assigned inside the condition, so it holds the list from the pass that succeeds.
        // A missing adapter counts as 0 items.
        waitFor { list = a.supportFragmentManager.fragments.first().requireView().findViewById(R.id.fragment_category_home_list)
            list.adapter?.itemCount ?: 0 > i }
        return tapRow(a, list, i)
    }

    private fun tapRow(a: Activity, list: RecyclerView, i: Int): Intent {
        // Laying out at 480×2000 makes child views exist, so getChildAt(i) can reach row i.
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        list.getChildAt(i).performClick()
        var n: Intent? = null
        // Each poll advances the looper by 50 ms and then checks again for a recorded start.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); n = started(a); n != null }
        return n!!
    }

    private fun menu(a: Activity, id: Int): Intent? { shadowOf(a).clickMenuItem(id); waitFor { true }; return started(a) }

    /** A shelf book opens in the reader at its saved place, another in its filled preview; its back arrow closes it. */
    @Test
    fun tapBooks() {
        val a = launch().get()
        assertTrue(app.shelfBookIds.contains(9009))
        // Seeds the shelf entry. Its fields map in order to the extras checked below (9009, 2, 3,
        // 4, 1, 3, 1), and the final true becomes ScreenOrientation.
        pref.edit().putString("StoreShelfBooks", "9009~2~3~4~1~3~1~true").commit()
        val r = tap(a, 0)
        r.to(BookReaderActivity::class.java)
        assertEquals(listOf(9009, 2, 3, 4, 1, 3, 1), listOf("BookId", "SectionId", "ChapterId", "PageId", "BackgroundId", "FontSize", "FontFace").map { r.getIntExtra(it, -1) })
        assertTrue(r.getBooleanExtra("ScreenOrientation", false))
        // Row 1 is book 9010, which is not on the shelf, so it opens the preview.
        val pi = tap(a, 1)
        pi.to(BookPreviewActivity::class.java)
        val b = app.storeData.categories[0].pageData[1] as BookData
        val p = Robolectric.buildActivity(BookPreviewActivity::class.java, pi).setup().get()
        fun v(id: Int) = p.findViewById<TextView>(id).text.toString()
        // The expected size text is "6KB".
        assertEquals(listOf(b.title, b.author, "Publish: 2021", b.desc, "6KB"), listOf(R.id.book_preview_title_text, R.id.book_preview_author_text,
            R.id.book_preview_publisher_text, R.id.book_preview_desc_text, R.id.book_preview_book_size).map(::v))
        assertTrue(b.tags.size == 4 && b.tags.all { v(R.id.book_preview_keywords_text).contains(it) } && b.comments.all { v(R.id.book_preview_comments).contains(it) })
        val bar = p.findViewById<Toolbar>(R.id.book_preview_toolbar)
        (0 until bar.childCount).map(bar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(p.isFinishing)
    }

    /** A tab rebuilt after recreation keeps its category; a promo tab removed before its fetch drops it. */
    @Test
    fun tabsAcrossLifecycle() {
        val c = launch()
        // Moves the pager to page 1 without a smooth scroll.
        fun tab1() = c.get().findViewById<ViewPager2>(R.id.book_launch_viewpager).apply { setCurrentItem(1, false); waitFor { true } }
        tab1()
        c.recreate(); waitFor { true }
        // After recreation the rebuilt tab must still list its category's quiz.
        assertTrue(texts(tab1()).contains("अर्थशास्त्र क्विज़"))
        val fm = c.get().supportFragmentManager
        // A fragment for category 2 is added and removed at once. Afterwards the latest dialog
        // must be a LoadingDialog that is not showing.
        val promo = CategoryFragment.newInstance(2)
        fm.beginTransaction().add(promo, "promo").commitNow()
        fm.beginTransaction().remove(promo).commitNow()
        waitFor { true }
        assertTrue(dialog() is LoadingDialog && !dialog().isShowing)
    }

    /** Search refuses short text, else lists the matching books; a tap opens one like the store. */
    @Test
    fun search() {
        val a = launch().get()
        menu(a, R.id.action_search)
        val d = dialog() as SearchDialog
        val e = d.findViewById<EditText>(R.id.searchEditText)
        e.setText("abc"); d.click(R.id.okDialogBtn)
        // A short query keeps the dialog open, shows search_not_good and starts nothing.
        assertTrue(d.isShowing && d.text(R.id.titleDialogTxt) == a.getString(R.string.search_not_good) && started(a) == null)
        e.setText("बैंक"); d.click(R.id.okDialogBtn)
        val s = follow(a, StoreSearchActivity::class.java)
        val list = s.findViewById<RecyclerView>(R.id.store_search_list)
        tapRow(s, list, 0).to(BookPreviewActivity::class.java)
        // One result, and opening it sets app.bookData to book 9010.
        assertEquals(listOf(1, 9010), listOf(list.adapter!!.itemCount, app.bookData!!.id))
    }

    /** The other menu items and the help dialog's buttons start their screen or intent. */
    @Test
    fun menuItems() {
        val a = launch().get()
        menu(a, R.id.action_bookmark)!!.to(BookmarkActivity::class.java)
        // With no last read saved, nothing starts and a dialog says so.
        assertNull(menu(a, R.id.action_last_read))
        assertEquals("No last read page", dialog().text(R.id.titleDialogTxt))
        val rate = store(a.packageName); val mail = "mailto:support%40mail.example"; val more = "market://search?q=pub:Reader+Apps"
        assertEquals(listOf(mail, more, rate, "https://www.facebook.com/examplepage"),
            listOf(R.id.action_mail, R.id.action_more_apps, R.id.action_rate_app, R.id.action_facebook).map { menu(a, it)!!.dataString })
        // The help dialog is opened again for each button, since each click leaves it.
        assertEquals(listOf(rate, mail, more), listOf(R.id.rateNowDialogBtn, R.id.mailNowDialogBtn, R.id.otherAppsDialogBtn)
            .map { menu(a, R.id.action_help); (dialog() as HelpUsDialog).click(it); started(a).dataString })
    }

    /** app_id with all details shows the promo dialog, else PromotionalActivity lists the promo feed. */
    @Test
    fun notifiedApp() {
        // All four app_ extras are present, so the promo dialog shows, and its install button
        // opens that app's store page.
        var a = launch("app_id" to "com.x", "app_title" to "X", "app_description" to "Y", "app_image_url" to "https://cdn.example/x.png").get()
        val d = dialog() as PromoAppDialog
        assertEquals("X", d.text(R.id.dialog_promo_app_title))
        d.click(R.id.btn_promo_install)
        assertEquals(store("com.x"), started(a).dataString)
        cdnUp()
        // app_id alone does not show the dialog; the promo feed is opened in PromotionalActivity
        // instead.
        a = launch("app_id" to "com.x").get()
        waitFor { true }
        val p = follow(a, PromotionalActivity::class.java)
        // Row 0 is a header, so row 1 is the puzzle app.
        assertEquals(store("com.example.games.puzzle"), tap(p, 1).dataString)
        assertTrue(texts(p.findViewById(R.id.fragment_category_home_list)).containsAll(listOf("Puzzle Games", "Puzzle Path", "Kids Games", "Colour Match")))
    }

    /** html_link, book_promo_id, last_read and book_marks open their screens. */
    @Test
    fun notifiedScreens() {
        // Launches with the given extras and returns the intent the store starts.
        fun go(vararg e: Pair<String, String>) = launch(*e).get().let { waitFor { true }; started(it) }
        fun Intent.ints(vararg k: String) = k.map { getIntExtra(it, 0) }
        go("html_link" to "https://x.example/").run { to(HTMLActivity::class.java); assertEquals("https://x.example/", getStringExtra("notif_url")) }
        go("book_promo_id" to "9009").run { to(BookReaderActivity::class.java); assertEquals(9009, getIntExtra("BookId", 0)) }
        // Book 9010 is not on the shelf, so the promo extras open its preview with the flag,
        // section and chapter.
        go("book_promo_id" to "9010", "book_promo_section_id" to "2", "book_promo_chapter_id" to "3").run {
            to(BookPreviewActivity::class.java)
            assertTrue(getBooleanExtra("IS_BOOK_PROMO", false) && ints("SectionId", "ChapterId") == listOf(2, 3) && app.bookData!!.id == 9010)
        }
        pref.edit().putInt("LastReadBookId", 9009).putInt("LastReadSectionId", 2).putInt("LastReadChapterId", 3).putInt("LastReadPageId", 4).commit()
        // last_read opens the reader at the place seeded in prefs just above.
        go("last_read" to "1").run { to(BookReaderActivity::class.java); assertEquals(listOf(9009, 2, 3, 4), ints("BookId", "SectionId", "ChapterId", "PageId")) }
        go("book_marks" to "1").to(BookmarkActivity::class.java)
    }

    /** The rate prompt from the 5th start; later restarts the count, rate and no thanks end it. */
    @Test
    fun ratePrompt() {
        // Counts the shown dialogs before launching, and returns the activity only when a new
        // dialog appeared and the latest one is a RateNowDialog.
        fun ask(): Activity? {
            val n = ShadowDialog.getShownDialogs().size
            val a = launch().get()
            waitFor { true }
            return a.takeIf { ShadowDialog.getShownDialogs().size > n && dialog() is RateNowDialog }
        }
        // The prompt appears on the fifth start only.
        assertEquals(listOf(false, false, false, false, true), List(5) { ask() != null })
        dialog().click(R.id.rateLaterDialogBtn)
        assertNull(ask())
        // After "later", TotalTimesPlayed is set to 4 so that the next start counts as the fifth
        // again.
        pref.edit().putInt("TotalTimesPlayed", 4).commit()
        val a = ask()!!
        dialog().click(R.id.rateNowDialogBtn)
        assertEquals(store(a.packageName), started(a).dataString)
        assertNull(ask())
        // Clearing UserRated lets the prompt return, so that "no thanks" can be checked on its
        // own.
        pref.edit().putBoolean("UserRated", false).commit()
        ask()!!
        dialog().click(R.id.notRatingDialogBtn)
        assertNull(ask())
    }

    /** Old bookmarks bring the bookmark-reset notice on the first start only. */
    @Test
    fun bookmarkReset() {
        // The seeded bookmark is in the old form, which triggers the notice.
        pref.edit().putString("PrefBookmarks", "9009~1~S~1~C~0~0~2~0~false~text").commit()
        launch()
        assertEquals(app.getString(R.string.bookmark_reset_user_text), dialog().text(R.id.descDialogTxt))
        val n = ShadowDialog.getShownDialogs().size
        launch()
        // The second launch shows no new dialog, so the notice appears once.
        assertEquals(n, ShadowDialog.getShownDialogs().size)
    }

    /** An asset page, a URL with its image or a notification URL loads; none: "Sorry", OK closes. */
    @Test
    fun htmlPages() {
        // Builds HTMLActivity with the given string extras.
        fun html(vararg e: Pair<String, String>) = Robolectric.buildActivity(HTMLActivity::class.java,
            Intent(app, HTMLActivity::class.java).apply { e.forEach { putExtra(it.first, it.second) } }).setup().get()
        fun url(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.web_view_html)).lastLoadedUrl
        // An HTML_ASSETS name is loaded from the app's asset folder.
        assertEquals("file:///android_asset/help.html", url(html("HTML_ASSETS" to "help.html")))
        val u = html("url" to "https://x.example/a", "img_url" to "https://cdn.example/x.png")
        assertTrue(url(u) == "https://x.example/a" && u.findViewById<ImageView>(R.id.img_detail_html).drawable != null)
        assertEquals("https://x.example/n", url(html("notif_url" to "https://x.example/n")))
        // With no extras, a "Sorry" dialog shows, and its maybe button finishes the activity.
        val a = html()
        assertEquals("Sorry", dialog().text(R.id.titleDialogTxt))
        dialog().click(R.id.maybeDialogBtn)
        assertTrue(a.isFinishing)
    }
}
