/*
 * Robolectric tests of BookReaderActivity for book 9009, whose four chapters sit two to a section.
 * read() takes the intent that the store or another screen started and builds the reader with an
 * ActivityController kept in ctl, so that tests can pause and resume it and reach the newest
 * reader. It then clicks through any tour, dismisses the interstitial and waits for a page. The
 * other helpers describe the current page as "index/total" plus the chapter title, send horizontal
 * touches and change settings through the tools dialog.
 */
package com.apps.hindi.economy

import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.apps.hindi.economy.dialog.TourDialog
import com.apps.hindi.economy.view.NavMenuAdapter
import com.apps.hindi.economy.view.PaperView
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ReaderTest : AppTest() {
    companion object {
        /**
         * The property is set before the first test in this class and cleared after the last one,
         * so it only applies here.
         */
        const val CTX = "robolectric.createActivityContexts"
        @JvmStatic @BeforeClass fun up() { System.setProperty(CTX, "true") }
        @JvmStatic @AfterClass fun down() { System.clearProperty(CTX) }
    }
    /**
     * Chapter titles in book order. Chapters 1–2 belong to sections[0] and chapters 3–4 to
     * sections[1], which drawer() relies on through it / 2 and it % 2.
     */
    private val titles = listOf("माँग और पूर्ति", "बाज़ार और प्रतियोगिता", "मुद्रा और महँगाई", "सरकार का बजट")
    private val sections = listOf("बाज़ार की समझ", "मुद्रा और सरकार")
    /**
     * The background colour that reading mode 2 is expected to give.
     */
    private val sepia = Color.argb(0xff, 0xe9, 0xd8, 0xbc)
    /**
     * Reset on each read() and counted there, so it only holds the tour steps of the latest
     * opening.
     */
    private var tourSteps = 0
    private lateinit var ctl: ActivityController<BookReaderActivity>

    /**
     * Lays the list out at 480×2000 so that row 0 has a view holder, then clicks it.
     * peekNextStartedActivity leaves the intent in place for read() to take.
     */
    private fun store() = launch().get().also { s ->
        waitFor { true }
        val list = s.findViewById<RecyclerView>(R.id.fragment_category_home_list)
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { shadowOf(s).peekNextStartedActivity() != null }
    }

    private fun read(from: Activity = store()): BookReaderActivity {
        // nextStartedActivity consumes the intent, so every read() needs a new start to have been
        // recorded.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(".BookReaderActivity", intent.component!!.shortClassName)
        // ctl is replaced on each read(). After read(s) in search(), ctl.get() is the reader
        // opened from the search results.
        ctl = Robolectric.buildActivity(BookReaderActivity::class.java, intent).setup()
        tourSteps = 0
        // Makes nine passes at most. Each pass clicks the pagination button of a showing
        // TourDialog and counts it: a first opening counts 8, and a later one 0.
        repeat(9) { (ShadowDialog.getLatestDialog() as? TourDialog)?.takeIf { it.isShowing }?.let { it.click(R.id.paginationBtn); tourSteps++ } }
        // The exact class is compared, so only a plain Dialog counts as the interstitial, never
        // one of its subclasses.
        waitFor { dialog().javaClass == Dialog::class.java && dialog().isShowing }
        dialog().dismiss()
        return ctl.get().also { waitFor { page(it).page != null } }
    }

    private fun page(r: Activity) = r.findViewById<ViewAnimator>(R.id.pageAnimator).currentView as PaperView
    /**
     * Gives "2/7" on an ordinary page and "1/7 <title>" on a page with a ChapterTitle command,
     * which is only what a chapter's first page is expected to carry.
     */
    private fun at(r: Activity) = page(r).run { "$pageIndex/$totalPages" + (page!!.commands.find { it.type == CommandType.ChapterTitle }?.let { " " + it.script } ?: "") }
    private fun lines(r: Activity) = page(r).page!!.commands.map { it.script }
    private fun bg(r: Activity) = (r.findViewById<View>(R.id.pageRootLayout).background as ColorDrawable).color

    /**
     * Sends a DOWN at x=down and an UP at x=up, both at y=9 and time 0, so only the horizontal
     * distance matters. 300→295 leaves the page as it is, 300→270 and 300→50 go forward, and 20→50
     * and 50→300 go back.
     */
    private fun touch(r: Activity, down: Float, up: Float) {
        val v = r.findViewById<View>(R.id.pageAnimator)
        for ((a, x) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to up)) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, 9f, 0))
        waitFor { v.visibility == View.VISIBLE }
    }

    private fun View.s(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Types the word and presses OK, then returns the dialog so the next attempt can reuse it.
     */
    private fun Dialog.ask(word: String) = apply { findViewById<EditText>(R.id.searchEditText).setText(word); click(R.id.okDialogBtn) }
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); waitFor { true } }

    /**
     * Opens the tools dialog and sets the given spinner to pos. The dialog stays current, so
     * readingTools can read its brightness bar afterwards.
     */
    private fun Activity.tool(id: Int, pos: Int) { tap(R.id.readerMenuTools); dialog().findViewById<Spinner>(id).setSelection(pos); waitFor { true } }

    /** 8-step tour on the first opening only; page 1 of chapter 1. */
    @Test
    fun firstOpening() {
        val r = read()
        val p = r.findViewById<PaperView>(R.id.leftPage)
        assertEquals(8, tourSteps)
        assertTrue(p.pageIndex == 1 && p.totalPages > 1)
        // The chapter title is the second line of the first page.
        assertEquals(titles[0], lines(r)[1])
        // A second read() launches the store again; no tour steps there shows the tour runs only
        // once.
        read()
        assertEquals(0, tourSteps)
    }

    /** Tap, short drags, swipes through the book and back; end toasts. */
    @Test
    fun turnPages() {
        val r = read()
        val first = at(r)
        touch(r, 300f, 295f)
        assertEquals(first, at(r))
        touch(r, 300f, 270f)
        assertEquals(2, page(r).pageIndex)
        // The swipe back returns to page 1 of chapter 1, so the walk starts at the book's first
        // page.
        touch(r, 20f, 50f)
        fun walk(down: Float, up: Float, end: String) = mutableListOf(at(r)).apply {
            // Records each position until the end toast appears, with at most 40 swipes. The swipe
            // that brings the toast adds nothing, so the last entry is the final page.
            for (i in 1..40) { touch(r, down, up); if (ShadowToast.getTextOfLatestToast() == end) break; add(at(r)) }
        }
        val fwd = walk(300f, 50f, "You are at end of the book")
        val starts = fwd.filter { ' ' in it }
        assertEquals(titles, starts.map { it.substringAfter(' ') })
        // Rebuilds the expected sequence from each chapter's first-page total. With chapters of 3
        // and 2 pages it is 1/3 2/3 3/3 1/2 2/2. This proves every page is visited once and in
        // order.
        assertEquals(starts.map { it.substringBefore(' ').substringAfter('/').toInt() }.flatMap { n -> (1..n).map { "$it/$n" } }, fwd.map { it.substringBefore(' ') })
        // Walking back from the last page must give exactly the forward list reversed.
        assertEquals(fwd.reversed(), walk(50f, 300f, "You are at beginning of the book"))
    }

    /** Drawer header, sections, chapters, current marked, a chapter tap. */
    @Test
    fun drawer() {
        val r = read()
        r.tap(R.id.readerMenuNavDrawer)
        // The header is read through the decor view because the drawer's title and year are looked
        // up window-wide.
        assertEquals(listOf("अर्थशास्त्र का परिचय", "2021"), listOf(R.id.navDrawerTitleTxt, R.id.navDrawerYearTxt).map { r.window.decorView.s(it) })
        val list = r.findViewById<ExpandableListView>(R.id.navDrawerList)
        val a = list.expandableListAdapter as NavMenuAdapter
        assertEquals(sections, (0..1).map { a.getGroupView(it, false, null, list).s(R.id.nav_menu_section_title) })
        fun row(g: Int, c: Int) = a.getChildView(g, c, false, null, list).findViewById<TextView>(R.id.nav_menu_chapter_title)
        // it / 2 and it % 2 map 0..3 to (0,0), (0,1), (1,0) and (1,1).
        assertEquals(titles, (0..3).map { row(it / 2, it % 2).text.toString() })
        // The other row's typeface may be null, hence the safe call. Only the current chapter is
        // bold.
        assertTrue(row(0, 0).typeface.isBold && row(0, 1).typeface?.isBold != true)
        list.expandGroup(1)
        // Expanding group 1 must collapse group 0, so only one section is open at a time.
        assertFalse(list.isGroupExpanded(0))
        // The click goes to the flat position of child (1,1), the fourth chapter, and the reader
        // moves there. The bold marker moves to that row.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0)
        waitFor { at(r).endsWith(titles[3]) }
        assertTrue(row(1, 1).typeface.isBold)
    }

    /** Search: too short, one result opening its chapter, a term in capitals, none. */
    @Test
    fun search() {
        val r = read()
        r.tap(R.id.readerMenuSearch)
        val d = dialog().ask("abc")
        // A three-letter query is refused: the dialog stays open with an error title.
        assertTrue(d.isShowing)
        assertEquals("Search text too short", d.text(R.id.titleDialogTxt))
        d.ask("मुद्रास्फीति")
        val s = follow(r, BookSearchActivity::class.java)
        waitFor { true }
        val list = s.findViewById<ListView>(R.id.book_search_list)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals(listOf(sections[1], titles[2]), listOf(R.id.fragment_section_title, R.id.fragment_chapter_title).map { row.s(it) })
        list.performItemClick(row, 0, 0)
        // read(s) takes the reader start made by the search result; the reader must open at the
        // third chapter.
        assertTrue(at(read(s)).endsWith(titles[2]))
        ctl.get().tap(R.id.readerMenuSearch)
        // A capitalised English term is expected to give exactly one result.
        dialog().ask("Income")
        val upper = follow(ctl.get(), BookSearchActivity::class.java)
        waitFor { true }
        assertEquals(1, upper.findViewById<ListView>(R.id.book_search_list).adapter.count)
        ctl.get().tap(R.id.readerMenuSearch)
        dialog().ask("qwertyuiop")
        val none = follow(ctl.get(), BookSearchActivity::class.java)
        waitFor { true }
        assertEquals("No results found!..", none.window.decorView.s(R.id.book_search_not_available_text))
    }

    /** Bookmark a page, open and delete it in BookmarkActivity; deleting one of equal entries keeps the others. */
    @Test
    fun bookmarks() {
        val r = read()
        // One forward swipe, so the bookmark is made on page 2.
        touch(r, 300f, 50f)
        r.tap(R.id.readerMenuBookmark)
        assertEquals("The page has been added to your favorites list.", dialog().text(R.id.descDialogTxt))
        // Entries are "~"-separated fields and are joined by "~~", as the seeding below shows. The
        // last field is cut off so only the fixed fields are compared.
        assertEquals("9009~1~${sections[0]}~1~${titles[0]}~1~0~2~0~false", pref.getString("PrefBookmarks", "")!!.substringBeforeLast('~'))
        r.tap(R.id.navMenuBookmark)
        val b = follow(r, BookmarkActivity::class.java)
        val list = b.findViewById<ListView>(R.id.bookmarks_list)
        assertEquals(1, list.adapter.count)
        // OK in the item dialog opens the reader at the bookmarked page 2.
        list.performItemClick(null, 0, 0); dialog().click(R.id.btn_dialog_ok)
        assertEquals(2, page(read(b)).pageIndex)
        // The dialog's cancel button deletes the bookmark, leaving an empty string and an empty
        // list.
        list.performItemClick(null, 0, 0); dialog().click(R.id.btn_dialog_cancel)
        assertEquals("", pref.getString("PrefBookmarks", null))
        assertEquals(0, list.adapter.count)
        val e = "9009~1~S~1~C~0~0~2~0~false~text"
        // Three identical entries are seeded. Deleting position 1 must leave two, so removal goes
        // by position and not by matching value.
        pref.edit().putString("PrefBookmarks", "$e~~$e~~$e").commit()
        val same = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        same.findViewById<ListView>(R.id.bookmarks_list).performItemClick(null, 1, 0); dialog().click(R.id.btn_dialog_cancel)
        assertEquals("$e~~$e", pref.getString("PrefBookmarks", null))
    }

    /** Rotate re-lays the chapter, and back. */
    @Test
    fun rotate() {
        val r = read()
        val portrait = page(r).totalPages
        r.tap(R.id.readerMenuRotate)
        // The tap requests landscape, and the chapter is laid out again with a different page
        // count.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.requestedOrientation)
        assertNotEquals(portrait, page(r).totalPages)
        // The configuration is switched to landscape so that the second tap starts from landscape;
        // it must restore the portrait page count.
        RuntimeEnvironment.setQualifiers("+land")
        r.tap(R.id.readerMenuRotate)
        assertEquals(portrait, page(r).totalPages)
    }

    /** Font size and face re-lay, Day/Night/Sepia, brightness. */
    @Test
    fun readingTools() {
        val r = read()
        val n = page(r).totalPages
        r.tool(R.id.spinnerFontSize, 4)
        // Spinner position 4 enlarges the text, so the chapter needs more pages.
        assertTrue(page(r).totalPages > n)
        val big = lines(r)
        r.tool(R.id.spinnerFontFace, 2)
        assertNotEquals(big, lines(r))
        // Mode positions 1, 2 and 0 are expected to give black, sepia and white.
        for ((pos, c) in listOf(1 to Color.BLACK, 2 to sepia, 0 to Color.WHITE)) {
            r.tool(R.id.spinnerMode, pos)
            assertEquals(c, bg(r))
        }
        val bar = dialog().findViewById<SeekBar>(R.id.seekbarBrightness)
        // The bar's listener is called directly with progress 128 and a stop, and the window
        // brightness becomes 128/255 ≈ 0.502.
        shadowOf(bar).onSeekBarChangeListener.run { onProgressChanged(bar, 128, true); onStopTrackingTouch(bar) }
        assertEquals(128 / 255f, r.window.attributes.screenBrightness)
    }

    /** Reset re-lays with defaults; other drawer items start their screen. */
    @Test
    fun drawerMenu() {
        val r = read()
        val n = page(r).totalPages
        r.tool(R.id.spinnerFontSize, 4)
        assertNotEquals(n, page(r).totalPages)
        r.tap(R.id.navMenuReset)
        assertEquals("Reset Page Settings", dialog().text(R.id.titleDialogTxt))
        dialog().click(R.id.btn_dialog_ok)
        // After reset the page is 1 and the total is back to the count from before the font
        // change; the background is expected to be black.
        assertEquals("1/$n", at(r).substringBefore(' '))
        assertEquals(Color.BLACK, bg(r))
        fun go(vararg ids: Int): String? {
            // Each id is clicked on the activity, or on the showing dialog when the activity lacks
            // it. The started intent gives its short class name, or its data string when it has no
            // component.
            ids.forEach { (r.findViewById(it) ?: dialog().findViewById<View>(it)).performClick(); waitFor { true } }
            return shadowOf(r).nextStartedActivity.run { component?.shortClassName ?: dataString }
        }
        val rate = "market://details?id=${app.packageName}"
        val more = "market://search?q=pub:Reader+Apps"
        // Nine results: the seven drawer items, then the help dialog's rate and other-apps
        // buttons.
        assertEquals(listOf(".BookReaderActivity", ".BookmarkActivity", ".LaunchActivity", rate, "mailto:feedback%40readerapps.example",
            "https://www.facebook.com/samplereaderpage", more, rate, more),
            listOf(R.id.navMenuLastRead, R.id.navMenuBookmark, R.id.navMenuHome, R.id.navMenuRating, R.id.navMenuMail, R.id.navMenuFacebook,
                R.id.navMenuMoreApps).map { go(it) } + go(R.id.navMenuHelp, R.id.rateNowDialogBtn) + go(R.id.navMenuHelp, R.id.otherAppsDialogBtn))
    }

    /** Place and settings saved on pause and back; store's Last read. */
    @Test
    fun placeSaved() {
        val s = store()
        val r = read(s)
        // Position 2 selects sepia, which the reopened reader must still show.
        r.tool(R.id.spinnerMode, 2)
        touch(r, 300f, 50f)
        ctl.pause()
        // The reader is on page 2, yet 1 is stored, so LastReadPageId is pageIndex − 1.
        assertEquals(1, pref.getInt("LastReadPageId", -1))
        ctl.resume()
        touch(r, 300f, 50f)
        r.onBackPressed()
        // After one more swipe the reader is on page 3, saved as PageId 2, with Background 2 for
        // sepia.
        assertEquals(listOf(9009, 1, 1, 2, 2), listOf("BookId", "SectionId", "ChapterId", "PageId", "Background").map { pref.getInt("LastRead$it", -1) })
        assertEquals("9009~1~1~2~2~2~0~false", pref.getString("StoreShelfBooks", null))
        shadowOf(s).clickMenuItem(R.id.action_last_read)
        val again = read(s)
        // Last read reopens on page 3 (PageId 2 + 1) with the sepia background.
        assertEquals(3, page(again).pageIndex)
        assertEquals(sepia, bg(again))
    }
}
