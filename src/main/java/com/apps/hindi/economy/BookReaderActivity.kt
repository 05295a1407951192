/*
 * Runs the reading screen for one book. It restores a position and look from intent extras or
 * saved preferences, parses one chapter at a time into pages, and shows them through two PaperView
 * children of a ViewAnimator that take turns on every page turn. Touches on the page area are
 * sorted by distance into menu toggles or previous/next moves, and these moves cross chapter and
 * section bounds while keeping the drawer highlight in step. Font choices feed one shared
 * RenderingEngine, which is rebuilt before the chapter is parsed again. Unless ads are removed,
 * chapter loads pass through an interstitial gate, and position and settings are saved to
 * SharedPreferences, including delimiter-joined shelf and bookmark strings.
 */
package com.apps.hindi.economy

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.apps.hindi.economy.data.BookMeta
import com.apps.hindi.economy.dialog.CustomDialog
import com.apps.hindi.economy.dialog.HelpUsDialog
import com.apps.hindi.economy.dialog.ProgressBarDialog
import com.apps.hindi.economy.dialog.ReadSettingsDialog
import com.apps.hindi.economy.dialog.SearchDialog
import com.apps.hindi.economy.dialog.TourDialog
import com.apps.hindi.economy.reader.data.ChapterVO
import com.apps.hindi.economy.reader.utils.BookParser
import com.apps.hindi.economy.reader.utils.RenderingEngine
import com.apps.hindi.economy.util.ZipFileDownloader
import com.apps.hindi.economy.view.NavMenuAdapter
import com.apps.hindi.economy.view.PaperView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.io.FileInputStream
import kotlin.math.abs

class BookReaderActivity : AppCompatActivity() {

    private lateinit var app: ReaderApplication
    private var interstitialAd: InterstitialAd? = null

    private lateinit var billingClient: BillingClient
    /**
     * True from prepareAds until either load callback fires; handleFirstTimeLoading waits while
     * this is true, so the first page never appears before the ad load has finished one way or the
     * other.
     */
    private var adLoadingInProgress: Boolean = false

    /**
     * Timer that reloads ads. It is only created when ads were not removed at start-up, so every
     * use of it goes through a null-safe call.
     */
    private var adTimerHandler: Handler?    = null
    private var adTimerRunnable: Runnable?  = null
    /**
     * True means the next chapter load in initializeChapter goes through showAd. showAd clears it
     * and prepareAds sets it again when the timer fires.
     */
    private var adTimerOver: Boolean        = true

    /**
     * Set by displayPageContent. Until then, both chapter parsing and ad loading report to
     * handleFirstTimeLoading, and whichever finishes last shows the first page.
     */
    private var firstPageLoaded = false

    /**
     * Captured once in onCreate in pixels, with the height reduced by a tall status bar;
     * setDisplayMetrics swaps them for landscape.
     */
    private var actualScreenWidth: Int      = 0
    private var actualScreenHeight: Int     = 0

    /**
     * Orientation-adjusted sizes used to size the text area and the gesture thresholds; they are
     * rewritten by setDisplayMetrics and setScreenOrientation.
     */
    private var screenWidth: Float          = 0f
    private var screenHeight: Float         = 0f

    /**
     * Swipe and tap limits in pixels, set in setDisplayMetrics as fractions of screenWidth and
     * read by handleTouchEvent.
     */
    private var scrollThreshold: Float      = 0f
    private var touchThreshold: Float       = 0f

    /**
     * Set when moving back into the previous chapter, so setPageToPaperView opens that chapter on
     * its last page; it is reset once used.
     */
    private var isSetCurrentPageToLastPage  = false
    /**
     * True only for the first display after onCreate, so the pageId restored from the intent or
     * preferences is kept instead of being reset to 0.
     */
    private var isPageInitiatedFromIntent   = false

    private var isMenuShown: Boolean     = false
    /**
     * True while the loading view replaces the pages; back presses are ignored during that time.
     */
    private var isLoadingLayout: Boolean = false

    private lateinit var paint              : Paint
    private lateinit var engine             : RenderingEngine
    private lateinit var firebaseAnalytics  : FirebaseAnalytics

    private var bookMeta: BookMeta?             = null

    private var chapter: ChapterVO?             = null
    private var navMenuAdapter: NavMenuAdapter? = null

    /**
     * X position of the last ACTION_DOWN. It is compared with the release point and with half the
     * animator width in handleTouchEvent.
     */
    private var mDownX: Float   = 1f
    /**
     * Becomes true once a chapter has been parsed; handleFirstTimeLoading needs it before showing
     * the first ad or page.
     */
    private var pageLoaded      = false

    /**
     * Brightness on the system 0..255 scale; 0 means it has not yet been read from system
     * settings.
     */
    private var brightnessProgress: Int = 0

    private var physicalFontSize: Float   = 0f
    private var lineSpacing: Float        = 0f
    private var titleFontSize: Float      = 0f
    private var headerFontSize: Float     = 0f
    private var pageHeadingFontSize: Float= 0f
    /**
     * Index of the drawer group that is currently expanded, or -1 when none has been expanded yet.
     */
    private var lastExpandedPosition = -1

    /**
     * Last reading-tools dialog; it is dismissed before a background download starts so the
     * progress dialog is not hidden behind it.
     */
    private var settingDialog: ReadSettingsDialog? = null

    //Reader Bookmark values
    internal   var bookId: Int          = 0
    /**
     * sectionId and chapterId are 1-based and index meta.sections[sectionId - 1].chapters; pageId
     * is a 0-based index into chapter.pages.
     */
    private var sectionId  : Int        = 1
    private var chapterId  : Int        = 1
    private var pageId     : Int        = 0
    /**
     * Background index 0..6 as mapped in setReaderMode; font size index 0..4 as mapped in
     * setFontMetrics; font face 0 means the default typeface.
     */
    private var currentBackground: Int  = 0
    private var currentFontSize  : Int  = 0
    private var currentFontFace  : Int  = 0
    /**
     * True means landscape, false portrait; setDisplayMetrics and setScreenOrientation both read
     * it.
     */
    private var currentOrientation: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_reader)

        app                     = application as ReaderApplication
        firebaseAnalytics       = FirebaseAnalytics.getInstance(this)
        paint                   = Paint()
        paint.isAntiAlias       = true

        // This preferences file holds the last-read keys, the shelf string and the bookmark string
        // used throughout this class.
        val sharedPref = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

        // The window dimensions below are read after this call.
        hideSystemNavigationBar(this)

        // The status-bar height is subtracted only when getNotchDisplayHeight finds it taller than
        // 24dp; otherwise it returns 0 and the full height is kept.
        actualScreenHeight  = getWidthHeight().second - getNotchDisplayHeight()
        actualScreenWidth   = getWidthHeight().first

        // Each value comes from the intent extra when present, then from the last saved
        // preference, then from the hard default, in that order.
        bookId          = intent.getIntExtra("BookId",      sharedPref.getInt("LastReadBookId",     9009))
        sectionId       = intent.getIntExtra("SectionId",   sharedPref.getInt("LastReadSectionId",  1))
        chapterId       = intent.getIntExtra("ChapterId",   sharedPref.getInt("LastReadChapterId",  1))
        pageId          = intent.getIntExtra("PageId",      sharedPref.getInt("LastReadPageId",     0))
        currentBackground= intent.getIntExtra("BackgroundId",sharedPref.getInt("LastReadBackground", 1))
        currentFontSize  = intent.getIntExtra("FontSize",    sharedPref.getInt("LastReadFontSize",  2))
        currentFontFace  = intent.getIntExtra("FontFace",    sharedPref.getInt("LastReadFontFace",  0))
        currentOrientation = intent.getBooleanExtra("ScreenOrientation",
            sharedPref.getBoolean("LastReadOrientation", false))
        // Saves the resolved position and settings at once, so the last-read keys and this book's
        // shelf entry are updated before anything else runs.
        savePagePreferences()

        currentOrientation = intent.getBooleanExtra("ScreenOrientation", false)

        // Must follow the orientation lookup and the screen size capture, because it swaps width
        // and height for landscape and derives the touch thresholds.
        setDisplayMetrics()

        isMenuShown             = false
        isSetCurrentPageToLastPage = false
        // The first setPageToPaperView call keeps the restored pageId instead of jumping to page
        // 0.
        isPageInitiatedFromIntent  = true

        //drawer layout event handling
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(
            ActionBarDrawerToggle(
                this,
                findViewById(R.id.drawerLayout),
                R.string.app_name,
                R.string.app_name
            )
        )

        // All page gestures are judged on release. DOWN records the start and UP or CANCEL hands
        // the horizontal travel to handleTouchEvent.
        findViewById<ViewAnimator>(R.id.pageAnimator).setOnTouchListener { v, me ->
            when (me.action and MotionEvent.ACTION_MASK) {

                MotionEvent.ACTION_DOWN -> {
                    mDownX = me.x
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // The difference is positive when the finger moved left. For example, a press
                    // at 800 and a release at 500 gives 300.
                    handleTouchEvent(mDownX - me.x)
                }
            }
            // Returning true from every event, ACTION_DOWN included, keeps the view receiving the
            // rest of the gesture, so the release is always seen.
            true
        }

        // With ads removed at start-up no ad is loaded and the timer objects stay null. Otherwise
        // loading starts at once, and the runnable reloads an ad each time it fires after showAd
        // schedules it.
        if (!app.adsRemoved) {
            prepareAds()
            adTimerHandler = Handler(Looper.getMainLooper())
            // Runs when the delay posted in showAd runs out. prepareAds sets adTimerOver to true,
            // so the next chapter load shows the ad.
            adTimerRunnable = Runnable {
                if (app.adsRemoved) {
                    adTimerOver = false
                    adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                } else {
                    prepareAds()
                }
            }
        }

        //tour
        if (app.hasUserShownGestureHelp()) {
            // Returning users see the menu bar slide in and auto-hide, and the book opens straight
            // away.
            showMenu(0, true)
            initPage()
        } else {
            app.userHasShownGestureHelp()
            // On the first run, the menu stays visible under the tour and the book loads only
            // after the tour dialog's callback, which hides the menu.
            showMenu(0, false)

            val tourDialog = TourDialog(this)
            tourDialog.show()
            tourDialog.setDialog {
                hideMenu(1)
                initPage()

            }
        }
    }

    override fun onBackPressed() {
        // Leaving is blocked while the loading view is up; otherwise the pending ad is dropped and
        // the position saved first.
        if (!isLoadingLayout) {
            interstitialAd = null
            savePagePreferences()
            super.onBackPressed()
        }
    }

    /**
     * Saves here so the position survives the activity being stopped or killed while in the
     * background.
     */
    override fun onPause() {
        savePagePreferences()
        super.onPause()
    }

    override fun onDestroy() {
        // Removes a pending ad-timer post so it cannot run after the activity is gone.
        adTimerRunnable?.let { adTimerHandler?.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Order matters: font sizes and typeface must be set before the engine is built from them, and
     * bookMeta must be loaded before the engine reads hasImages. prepareNavDrawer only queues its
     * work, which runs after bookMeta is assigned.
     */
    private fun initPage() {
        setFontMetrics()
        setFontFace()
        prepareNavDrawer()

        bookMeta = app.loadBookMeta(bookId)

        initialiseEngine()

        initializeChapter()
    }

    private fun initialiseEngine() {
        // The engine stores the font sizes it is given, which is why every font change rebuilds
        // it. The text width is 94% of screenWidth and the left offset 2%; for a width of 1080
        // these are 1015.2 and 21.6 pixels.
        engine = RenderingEngine(
            paint,
            lineSpacing,
            titleFontSize,
            headerFontSize,
            physicalFontSize,
            pageHeadingFontSize,
            0.94f * screenWidth,
            Color.BLACK,
            Color.GRAY,
            0.02f * screenWidth,
            0f,
            bookMeta?.hasImages ?: false
        )

        // Both pages share one engine, so colour changes made through setLayout reach both pages.
        findViewById<PaperView>(R.id.leftPage).let {
            it.engine = engine
        }
        findViewById<PaperView>(R.id.rightPage).let {
            it.engine = engine
        }


        // Has to come after engine is assigned, because setLayout calls engine.setFontColor on the
        // lateinit property.
        setReaderMode()
    }

    private fun initializeChapter() {

        // Shows the loading view, then posts the parse as a separate message on the main looper so
        // it runs after the current message finishes.
        runOnUiThread {
            showLoadingView()

            // Cleared so handleFirstTimeLoading cannot show a page while this chapter is still
            // being parsed.
            pageLoaded = false

            val uiHandler = Handler(Looper.getMainLooper())
            uiHandler.post {
                // When bookId is 9009 the section file is opened by its bare name with an empty
                // folder path and the parser gets a flag set to true; any other id reads from
                // filesDir/<bookId>/.
                val assetFile       = if (9009 == bookId) "section$sectionId.bml" else "$filesDir/$bookId/section$sectionId.bml"
                val assetFolderPath = if (9009 == bookId) "" else "$filesDir/$bookId/"
                val parser          = BookParser(assetFile, assetFolderPath, assets)

                // Pages are laid out in 94% of the width and 96% of the height with the current
                // font sizes, so a font or orientation change needs a fresh parse.
                val chapterVO = parser.loadChapter(9009 == bookId, chapterId, paint, 0.94f * screenWidth, 0.96f * screenHeight,
                    pageHeadingFontSize, titleFontSize, headerFontSize, physicalFontSize, lineSpacing)

                // If parsing returns null, nothing else runs and the loading view stays visible.
                if (chapterVO != null) {

                    chapter = chapterVO
                    pageLoaded = true

                    // No ads: show the page. Before the first page: wait for both the parse and
                    // the ad load. After that: go through showAd only while adTimerOver is set.
                    if (app.adsRemoved) {
                        displayPageContent()
                    } else {
                        if (firstPageLoaded) {
                            if (adTimerOver) {
                                showAd()
                            } else {
                                displayPageContent()
                            }
                        } else {
                            // Both this path and the ad-load callbacks call
                            // handleFirstTimeLoading; only the later of the two finds pageLoaded
                            // true and no load in progress.
                            handleFirstTimeLoading()
                        }
                    }
                }
            }
        }
    }

    private fun prepareNavDrawer(): Boolean {
        // Returns whether the runnable was queued. The body runs later on the main thread, after
        // initPage has assigned bookMeta, which the non-null assertions below depend on.
        return Handler(Looper.getMainLooper()).post {

            navMenuAdapter = NavMenuAdapter(this, bookMeta!!, sectionId, chapterId)

            findViewById<ExpandableListView>(R.id.navDrawerList).setAdapter(navMenuAdapter)
            findViewById<ExpandableListView>(R.id.navDrawerList).setOnChildClickListener { _, _, group, child, _ ->
                sectionId   = group + 1
                chapterId   = child + 1

                // Reloading leaves pageId as it was; setPageToPaperView then resets it to 0, since
                // the intent flag is already cleared after the first display.
                initializeChapter()

                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()

                navMenuAdapter?.sectionId   = sectionId
                navMenuAdapter?.chapterId   = chapterId
                navMenuAdapter?.notifyDataSetChanged()

                // Returning false reports the click as not handled.
                false
            }

            // Keeps at most one section expanded: expanding a new group collapses the one recorded
            // before.
            findViewById<ExpandableListView>(R.id.navDrawerList).setOnGroupExpandListener { position ->
                if (lastExpandedPosition != -1 && position != lastExpandedPosition) {
                    findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(lastExpandedPosition)
                }
                lastExpandedPosition = position
            }
            // Opens the drawer on the current section, which fires the expand listener and records
            // it.
            findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(sectionId - 1)

            findViewById<ExpandableListView>(R.id.navDrawerList)
                .addHeaderView(layoutInflater.inflate(R.layout.nav_menu_header, null))
            findViewById<ExpandableListView>(R.id.navDrawerList)
                .addFooterView(layoutInflater.inflate(R.layout.nav_menu_footer, null))

            // The cover image address is built from the book's id.
            val imgPath = "https://cdn.readerapps.example/books/store/hindi/${bookMeta!!.id}.png"

            showImage(this, imgPath, findViewById<ImageView>(R.id.navDrawerImg))

            val bookData = app.bookData

            findViewById<TextView>(R.id.navDrawerTitleTxt).text = bookMeta!!.title

            // The year is filled only when the app holds book data; otherwise the view keeps its
            // layout text.
            if (bookData != null) {
                findViewById<TextView>(R.id.navDrawerYearTxt).text  = bookData.published
            }

            // Wiring of the menu listeners happens inside the posted runnable, after the drawer
            // list exists.
            prepareMenus()
        }
    }

    private fun prepareMenus() {
        // Toggles the left drawer from the menu bar icon.
        findViewById<ImageView>(R.id.readerMenuNavDrawer).setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            } else {
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
            }
        }

        findViewById<TextView>(R.id.navMenuHelp).setOnClickListener {
            val dialog = HelpUsDialog(this)
            dialog.show()
            // The dialog is shown first, then given handler objects for rating, mailing and other
            // apps.
            dialog.setDialog(RateNowHandler(this), MailNowHandler(this), MoreAppsHandler(this))
        }

        // Reset asks for confirmation; last read restarts this activity from saved preferences;
        // bookmarks opens the bookmark list.
        findViewById<TextView>(R.id.navMenuReset)           .setOnClickListener { resetSettings() }
        findViewById<TextView>(R.id.navMenuLastRead)        .setOnClickListener { openLastReadPage() }
        findViewById<TextView>(R.id.navMenuBookmark)        .setOnClickListener { startActivity(Intent(this, BookmarkActivity::class.java)) }

        // Downloads the font pack with no success or failure callback, so nothing here changes
        // after it finishes.
        findViewById<TextView>(R.id.navMenuDownloadFonts).setOnClickListener {
            downloadAssets(
                "https://cdn.readerapps.example/books/aesthetics/fonts.zip",
                "fonts.zip",
                size = 143360
            )
        }

        // Downloads all backgrounds at once; setLayout later finds the individual images by file
        // name.
        findViewById<TextView>(R.id.navMenuDownloadThemes).setOnClickListener {
            downloadAssets(
                "https://cdn.readerapps.example/books/aesthetics/bg.zip",
                "bg.zip",
                size = 1730000
            )
        }

        findViewById<ImageView>(R.id.navMenuHome)           .setOnClickListener {
            // CLEAR_TOP brings an existing launch screen to the front and finishes the activities
            // above it, this one included.
            startActivity(Intent(this, LaunchActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP })
        }
        findViewById<ImageView>(R.id.navMenuRating)         .setOnClickListener { RateNowHandler(this)() }
        findViewById<ImageView>(R.id.navMenuMail)           .setOnClickListener { MailNowHandler(this)() }
        // The web page is the default. If the native app's package is found and enabled, its deep
        // link to the same page is used instead; a missing package keeps the web URI.
        findViewById<ImageView>(R.id.navMenuFacebook)       .setOnClickListener {
            var uri = Uri.parse("https://www.facebook.com/samplereaderpage")
            try {
                uri = if (packageManager.getApplicationInfo("com.facebook.katana", 0).enabled) {
                    Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/samplereaderpage")
                } else {
                    Uri.parse("https://www.facebook.com/samplereaderpage")
                }
            } catch (ignored: PackageManager.NameNotFoundException) { }
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        findViewById<ImageView>(R.id.navMenuMoreApps).setOnClickListener {
            MoreAppsHandler(this)()
        }

        ///////Reader menu bar
        findViewById<ImageView>(R.id.readerMenuSearch)  .setOnClickListener {
            // Each menu-bar action hides the bar first so it does not cover the dialog or the
            // page.
            hideMenu(0)
            val dialog = SearchDialog(this)
            dialog.show()
            dialog.setDialog(BookReaderSearchHandler(this))
        }

        findViewById<ImageView>(R.id.readerMenuBookmark).setOnClickListener {
            hideMenu(0)
            bookmarkPage()
        }

        findViewById<ImageView>(R.id.readerMenuRotate)  .setOnClickListener {
            hideMenu(0)
            // Flips orientation: landscape now means the flag becomes false (portrait), anything
            // else makes it true.
            currentOrientation = requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            setDisplayMetrics()
            setScreenOrientation()
        }

        findViewById<ImageView>(R.id.readerMenuTools)   .setOnClickListener {
            hideMenu(0)
            displayReadingToolsUI()
        }
    }

    private fun showMenu(delay: Long, autoHide: Boolean) {
        // While the menu is visible the window leaves full-screen mode so the status bar can show.
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Slides the bar back to translationY 0, after the given delay, over 250 ms.
        val animY = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.readerMenuBar), "translationY", 0F)
        animY.startDelay = delay
        animY.duration = 250L
        animY.start()
        animY.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // Menu shown on start-up slides away again on its own
                if (autoHide) hideMenu(2000)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        isMenuShown = true
    }

    internal fun hideMenu(delay: Long) {
        // Moves the bar up by its own height so it sits just above the top edge.
        val animY = ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(R.id.readerMenuBar),
            "translationY",
            -findViewById<LinearLayout>(R.id.readerMenuBar).height.toFloat()
        )
        animY.startDelay = delay
        animY.duration = 250L
        animY.start()

        // The flag changes at once, before the animation runs, so a tap during the slide counts as
        // menu hidden.
        isMenuShown = false
        hideSystemNavigationBar(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    private fun showLoadingView() {
        // Every call is posted to the UI thread, so it can be made from any thread.
        runOnUiThread {
            isLoadingLayout = true
            findViewById<ViewAnimator>(R.id.pageAnimator).visibility       = View.GONE
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility    = View.VISIBLE
        }
    }

    private fun hideLoadingView() {
        runOnUiThread {
            isLoadingLayout = false
            findViewById<ViewAnimator>(R.id.pageAnimator).visibility       = View.VISIBLE
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility    = View.GONE
        }
    }

    private fun getNotchDisplayHeight(): Int {
        // Reads the platform's status bar height dimension; if that resource is missing the result
        // is 0.
        val resourceId  = resources.getIdentifier("status_bar_height", "dimen", "android")

        val result = if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }

        // Only heights above 24dp count; for example 96 px against 24dp at density 3 (72 px) is
        // subtracted, while 72 px is not.
        return if (result > dpToPixel(this, 24f)) result else 0
    }

    private fun setDisplayMetrics() {
        // In landscape the portrait width becomes the height. For example, 1080 × 2280 becomes
        // screenWidth 2280 and screenHeight 1080.
        if (currentOrientation) {
            screenHeight    = actualScreenWidth.toFloat()
            screenWidth     = actualScreenHeight.toFloat()
            requestedOrientation    = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            screenHeight    = actualScreenHeight.toFloat()
            screenWidth     = actualScreenWidth.toFloat()
            requestedOrientation    = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // For a screenWidth of 1080 the swipe limit is 183.6 px and the tap limit 43.2 px.
        scrollThreshold     = 0.17f * screenWidth
        touchThreshold      = 0.04f * screenWidth
    }

    private fun getWidthHeight(): Pair<Int, Int> {
        val width: Int
        val height: Int
        // API 30 and above use the current window bounds. Older versions read the display's real
        // metrics, or the system resources when there is no display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = getSystemService(WindowManager::class.java).currentWindowMetrics
            width   = windowMetrics.bounds.width()
            height  = windowMetrics.bounds.height()
        } else {
            val display = windowManager.defaultDisplay

            val outMetrics = if (display != null) {
                DisplayMetrics().also { display.getRealMetrics(it) }
            } else {
                Resources.getSystem().displayMetrics
            }

            width   = outMetrics.widthPixels
            height  = outMetrics.heightPixels
        }

        return Pair(width, height)
    }

    private fun setFontMetrics() {
        // The index picks a dp value stored as a string resource; any index outside 0..4 falls
        // back to medium.
        val fontSize = when (currentFontSize) {
            0 -> resources.getString(R.string.font_size_vsmall).toFloat()
            1 -> resources.getString(R.string.font_size_small).toFloat()
            2 -> resources.getString(R.string.font_size_medium).toFloat()
            3 -> resources.getString(R.string.font_size_large).toFloat()
            4 -> resources.getString(R.string.font_size_xlarge).toFloat()
            else -> resources.getString(R.string.font_size_medium).toFloat()
        }

        // Converts dp to pixels. If the resource were 18 on a density-2 screen, the size would be
        // 36 px, spacing 23.76, title 54, header 45 and page heading 27.
        physicalFontSize        = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize,
            resources.displayMetrics)
        lineSpacing             = 0.66f * physicalFontSize
        titleFontSize           = 1.5f  * physicalFontSize
        headerFontSize          = 1.25f * physicalFontSize
        pageHeadingFontSize     = 0.75f * physicalFontSize
    }

    private fun setFontFace() {
        // Face indexes are offset by one into font_names; for example, index 2 loads the asset
        // named by arr[1].
        if (currentFontFace > 0) {
            val arr: Array<String>  = resources.getStringArray(R.array.font_names)
            paint.typeface          = Typeface.createFromAsset(assets, arr[currentFontFace - 1])
        } else {
            paint.typeface          = Typeface.DEFAULT
        }
    }

    private fun refreshViews() {
        findViewById<PaperView>(R.id.leftPage).invalidate()
        findViewById<PaperView>(R.id.rightPage).invalidate()
    }

    /**
     * pageId must be a valid index into the chapter's pages. The view is given a 1-based page
     * number, so pageId 0 shows as page 1.
     */
    private fun setPage(paperView: PaperView) {

        chapter?.let {
            paperView.totalPages = it.pages.size
            paperView.pageIndex  = pageId + 1
            paperView.page       = it.pages[pageId]
        }
    }

    private fun setReaderMode() {

        // Indexes outside 0..6 leave the current layout untouched.
        when (currentBackground) {
            0 -> setLayout(PageLayout.Day, false)
            1 -> setLayout(PageLayout.Night, false)
            2 -> setLayout(PageLayout.Sepia, false)
            3 -> setLayout(PageLayout.DarkGrey, false)
            4 -> setLayout(PageLayout.LiteGrey, false)
            5 -> setLayout(PageLayout.Green, false)
            6 -> setLayout(PageLayout.ClassicPaper, false)
        }
    }

    private fun setLayout(layout: PageLayout, refresh: Boolean) {

        // Every page's graphicElements list is emptied before the colours change; with no chapter
        // loaded this does nothing.
        chapter?.pages?.forEach {
            it.graphicElements.clear()
        }

        when (layout) {
            PageLayout.Day -> {
                findViewById<RelativeLayout>(R.id.pageRootLayout).setBackgroundColor(Color.WHITE)
                findViewById<RelativeLayout>(R.id.loadingLayout).setBackgroundColor(Color.WHITE)
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.BLACK)

                // The engine gets a main and a secondary text colour for the chosen layout.
                engine.setFontColor(Color.BLACK, Color.GRAY)
            }

            PageLayout.Night -> {
                findViewById<RelativeLayout>(R.id.pageRootLayout).setBackgroundColor(Color.BLACK)
                findViewById<RelativeLayout>(R.id.loadingLayout).setBackgroundColor(Color.BLACK)
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.WHITE)

                engine.setFontColor(Color.WHITE, Color.GRAY)
            }

            PageLayout.Sepia -> {
                findViewById<RelativeLayout>(R.id.pageRootLayout)
                    .setBackgroundColor(Color.argb(0xff, 0xe9, 0xd8, 0xbc))
                findViewById<RelativeLayout>(R.id.loadingLayout)
                    .setBackgroundColor(Color.argb(0xff, 0xe9, 0xd8, 0xbc))
                findViewById<TextView>(R.id.loadingText)
                    .setTextColor(Color.argb(0xff, 0x59, 0x41, 0x2b))

                engine.setFontColor(Color.argb(0xff, 0x59, 0x41, 0x2b), Color.BLACK)
            }

            PageLayout.DarkGrey -> {
                // An image background is used only if its file already exists in filesDir.
                // Otherwise the zip is downloaded, and success calls setLayout again so this check
                // now passes.
                if (app.hasLocalAssetFile("$filesDir", "bg_dark_grey.png")) {

                    findViewById<RelativeLayout>(R.id.pageRootLayout).background =
                            getBgDrawable("bg_dark_grey.png")
                    findViewById<RelativeLayout>(R.id.loadingLayout).background =
                            getBgDrawable("bg_dark_grey.png")

                } else {

                    // On failure the background falls back to Day and currentBackground is set to
                    // match, so Day is what gets saved.
                    settingDialog?.dismiss()
                    downloadAssets(
                        "https://cdn.readerapps.example/books/aesthetics/bg_dark_grey.zip",
                        "bg_dark_grey.zip",
                        successHandler = {
                            setLayout(PageLayout.DarkGrey, true)
                        },
                        failureHandler = {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        },
                        size = 405504
                    )
                }

                // Text colours are set at once, even while the background image is still
                // downloading.
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(0xff, 0x71, 0x6e, 0x6a))
                engine.setFontColor(Color.argb(0xff, 0x95, 0x93, 0x8f), Color.argb(0xff, 0x71, 0x6e, 0x6a))
            }

            PageLayout.LiteGrey -> {

                if (app.hasLocalAssetFile("$filesDir", "bg_lite_grey.png")) {

                    findViewById<RelativeLayout>(R.id.pageRootLayout).background =
                            getBgDrawable("bg_lite_grey.png")
                    findViewById<RelativeLayout>(R.id.loadingLayout).background =
                            getBgDrawable("bg_lite_grey.png")
                } else {

                    settingDialog?.dismiss()
                    downloadAssets(
                        "https://cdn.readerapps.example/books/aesthetics/bg_lite_grey.zip",
                        "bg_lite_grey.zip",
                        successHandler = {
                            setLayout(PageLayout.LiteGrey, true)
                        },
                        failureHandler = {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        },
                        size = 567296
                    )
                }

                findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(0xff, 0x77, 0x71, 0x69))
                engine.setFontColor(Color.argb(0xff, 0x35, 0x2f, 0x27), Color.argb(0xff, 0x77, 0x71, 0x69))
            }

            PageLayout.Green -> {

                if (app.hasLocalAssetFile("$filesDir", "bg_green.png")) {

                    findViewById<RelativeLayout>(R.id.pageRootLayout).background =
                            getBgDrawable("bg_green.png")
                    findViewById<RelativeLayout>(R.id.loadingLayout).background =
                            getBgDrawable("bg_green.png")
                } else {

                    settingDialog?.dismiss()
                    downloadAssets(
                        "https://cdn.readerapps.example/books/aesthetics/bg_green.zip",
                        "bg_green.zip",
                        successHandler = {
                            setLayout(PageLayout.Green, true)
                        },
                        failureHandler = {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        },
                        size = 332800
                    )
                }

                findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(0xff, 0x7a, 0x87, 0x7a))
                engine.setFontColor(Color.argb(0xff, 0x2c, 0x2a, 0x2c), Color.argb(0xff, 0x7a, 0x87, 0x7a))
            }

            PageLayout.ClassicPaper -> {

                if (app.hasLocalAssetFile("$filesDir", "bg_sepia.png")) {

                    findViewById<RelativeLayout>(R.id.pageRootLayout).background =
                            getBgDrawable("bg_sepia.png")
                    findViewById<RelativeLayout>(R.id.loadingLayout).background =
                            getBgDrawable("bg_sepia.png")

                } else {

                    settingDialog?.dismiss()
                    downloadAssets(
                        "https://cdn.readerapps.example/books/aesthetics/bg_sepia.zip",
                        "bg_sepia.zip",
                        successHandler = {
                            setLayout(PageLayout.ClassicPaper, true)
                        },
                        failureHandler = {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        },
                        size = 419840
                    )
                }

                findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(0xff, 0x45, 0x37, 0x32))
                engine.setFontColor(Color.argb(0xff, 0x45, 0x37, 0x32), Color.argb(0xff, 0x76, 0x6c, 0x5d))
            }
        }

        //Refresh the views
        if (refresh) refreshViews()
    }

    private fun getBgDrawable(imgName: String): Drawable? {
        return try {

            // The image is read from filesDir and the stream closed after decoding. Any error is
            // logged and null is returned, which leaves the layout with no background drawable.
            FileInputStream(File("$filesDir/$imgName")).use { Drawable.createFromStream(it, null) }
        } catch (e: Exception) {

            Log.e("WHILOGS", "Exception while loading the background drawable", e)
            null
        }
    }

    private fun setPageToPaperView() {

        chapter?.let {

            //Set the current page
            if (!isPageInitiatedFromIntent) {
                // Outside the first display, a chapter opens on page 0, or on its last page when
                // moving backward. For example, 12 pages gives pageId 11.
                if (isSetCurrentPageToLastPage) {
                    pageId = it.pages.size - 1
                    isSetCurrentPageToLastPage = false
                } else {
                    pageId = 0
                }
            }

            // The new page always goes into the left PaperView, child 0 of the animator.
            val leftPage                  = findViewById<PaperView>(R.id.leftPage)

            setPage(leftPage)

            //Swap/Switch the content between left page and right page
            val pageAnimator : ViewAnimator = findViewById(R.id.pageAnimator)
            // If child 1 is showing, (1 + 1) % 2 = 0 switches back to the just-filled left page;
            // child 0 stays as is.
            if (pageAnimator.displayedChild != 0) {
                pageAnimator.displayedChild = (pageAnimator.displayedChild + 1) % 2
            }

            refreshViews()
        }

        // Cleared after the first display, even when no chapter was set, so later loads follow the
        // rules above.
        if (isPageInitiatedFromIntent) isPageInitiatedFromIntent = false
    }

    private fun handleTouchEvent(diffInXSwipe: Float) {
        // Travel past the swipe limit turns the page by direction, travel under the tap limit
        // toggles the menu, and anything between counts as a short drag.
        if (abs(diffInXSwipe) > scrollThreshold) {
            //SWIPE gesture
            if (diffInXSwipe > 0) {
                rightClicked()
            } else {
                leftClicked()
            }
        } else if (abs(diffInXSwipe) < touchThreshold) {
            // Taps are ignored while the drawer is open, so closing it does not also toggle the
            // menu.
            if (!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) {
                if (isMenuShown) {
                    hideMenu(0)
                } else {
                    showMenu(0, false)
                }
            }
        } else {
            //Short drag: turn the page by the half of the screen it started on
            if (mDownX <= 0.5f * findViewById<ViewAnimator>(R.id.pageAnimator).width) {
                // A short drag that starts on the left half goes back; one that starts on the
                // right half goes forward.
                leftClicked()
            } else {
                rightClicked()
            }
        }
    }

    private fun rightClicked() {
        // Page turns first hide the menu.
        if (isMenuShown) hideMenu(0)

        chapter?.let { chapterVO ->
            bookMeta?.let { meta ->

                if (pageId < chapterVO.pages.size - 1) {

                    //Go to the next page
                    pageId++

                    val pageAnimator : ViewAnimator = findViewById(R.id.pageAnimator)

                    // Fills the hidden child of the two-view animator and then shows it, so the
                    // outgoing page stays drawn during the push-left animation.
                    val nextChildIndex      = (pageAnimator.displayedChild + 1) % 2
                    setPage(pageAnimator.getChildAt(nextChildIndex) as PaperView)

                    pageAnimator.inAnimation  = AnimationUtils.loadAnimation(this, R.anim.push_left_in)
                    pageAnimator.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out)

                    pageAnimator.displayedChild = nextChildIndex

                } else if (sectionId == meta.sections.size &&
                        chapterId == meta.sections[sectionId - 1].chapters.size) {

                    // The end is reached only on the last chapter of the last section with no
                    // pages left; for 3 sections whose last has 4 chapters, that is section 3,
                    // chapter 4.
                    Toast.makeText(this, "You are at end of the book", Toast.LENGTH_SHORT).show()
                } else if (chapterId < meta.sections[sectionId - 1].chapters.size) {

                    // Moves to the next chapter of the same section; the drawer is collapsed and
                    // the current section expanded again.
                    chapterId++
                    pageId = 0
                    initializeChapter()

                    // Assumes a group was expanded earlier, which the expandGroup call in
                    // prepareNavDrawer ensures.
                    findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(lastExpandedPosition)
                    findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(sectionId -1)
                    highlightNavMenu()
                } else {

                    // From the last chapter of a section, moves to chapter 1 of the next section.
                    sectionId   += 1
                    chapterId   = 1
                    pageId      = 0
                    initializeChapter()
                    highlightNavMenu()
                }
            }
        }
    }

    private fun leftClicked() {
        if (isMenuShown) hideMenu(0)

        if (chapter != null && bookMeta != null) {

            // Going back inside a chapter mirrors rightClicked: the hidden child is filled and
            // shown with push-right animations.
            if (pageId > 0) {

                //Go to the previous page
                --pageId

                val pageAnimator : ViewAnimator = findViewById(R.id.pageAnimator)

                val nextChildIndex      = (pageAnimator.displayedChild + 1) % 2
                setPage(pageAnimator.getChildAt(nextChildIndex) as PaperView)

                pageAnimator.inAnimation  = AnimationUtils.loadAnimation(this, R.anim.push_right_in)
                pageAnimator.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out)

                pageAnimator.displayedChild = nextChildIndex

            } else if (sectionId == 1 && chapterId == 1) {
                // Section 1, chapter 1, page 0 is the start of the book, so nothing moves.
                Toast.makeText(this, "You are at beginning of the book", Toast.LENGTH_SHORT).show()
            } else if (chapterId == 1) {

                // From chapter 1, moves to the last chapter of the previous section; for example,
                // going back from section 3 with 5 chapters in section 2 opens section 2, chapter
                // 5.
                sectionId -= 1
                chapterId  = bookMeta!!.sections[sectionId - 1].chapters.size
                pageId     = 0

                // Makes setPageToPaperView open the reloaded chapter on its last page rather than
                // page 0.
                isSetCurrentPageToLastPage = true
                initializeChapter()

                findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(lastExpandedPosition)
                findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(sectionId -1)
                highlightNavMenu()
            } else {

                chapterId  -= 1
                pageId     = 0

                isSetCurrentPageToLastPage = true
                initializeChapter()

                highlightNavMenu()
            }
        }
    }

    private fun highlightNavMenu() {
        // Pushes the current ids into the drawer adapter and redraws it so the highlighted row
        // matches.
        navMenuAdapter?.sectionId   = sectionId
        navMenuAdapter?.chapterId   = chapterId
        navMenuAdapter?.notifyDataSetChanged()
    }

    private fun resetSettings() {
        runOnUiThread {
            // Runs on the UI thread because it shows a dialog.
            val alertDialog = CustomDialog(this)
            alertDialog.show()
            alertDialog.setDialog(
                "Reset Page Settings",
                "Do you want to reset the settings to default?",
                "Yes" to {
                    // Same values as the hard defaults in onCreate; the engine is rebuilt and the
                    // chapter parsed again from page 0.
                    currentFontSize   = 2
                    currentFontFace   = 0
                    currentBackground = 1
                    setFontMetrics()
                    setFontFace()
                    pageId = 0
                    initialiseEngine()
                    initializeChapter()
                },
                "No" to {alertDialog.dismiss()}
            )
        }
    }

    internal fun openLastReadPage() {
        runOnUiThread {
            // Restarts this activity with CLEAR_TOP, using the saved last-read values and falling
            // back to the live position for the ids.
            val intent = Intent(this, BookReaderActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val sharedPref = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

            intent.putExtra("BookId", sharedPref.getInt("LastReadBookId",bookId))
            intent.putExtra("SectionId", sharedPref.getInt("LastReadSectionId", sectionId))
            intent.putExtra("ChapterId", sharedPref.getInt("LastReadChapterId", chapterId))
            intent.putExtra("PageId", sharedPref.getInt("LastReadPageId", pageId))
            intent.putExtra("FontSize", sharedPref.getInt("LastReadFontSize", 2))
            intent.putExtra("FontFace", sharedPref.getInt("LastReadFontFace", 0))
            intent.putExtra("BackgroundId", sharedPref.getInt("LastReadBackground", 1))
            intent.putExtra("ScreenOrientation", sharedPref.getBoolean("LastReadOrientation", false))

            startActivity(intent)
        }
    }

    /**
     * Writes the last-read keys, then updates the shelf string. Entries are joined by "~~", and
     * each entry holds id, section, chapter, page, background, font size, font face and
     * orientation joined by "~".
     */
    private fun savePagePreferences() {
        val sharedPref = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            putInt("LastReadBookId", bookId)
            putInt("LastReadSectionId", sectionId)
            putInt("LastReadChapterId", chapterId)
            putInt("LastReadPageId", pageId)
            putInt("LastReadFontSize", currentFontSize)
            putInt("LastReadFontFace", currentFontFace)
            putInt("LastReadBackground", currentBackground)
            putBoolean("LastReadOrientation", currentOrientation)
            apply()
        }

        // Returns early only if the preference lookup yields null.
        val currentBookMarks    = sharedPref.getString("StoreShelfBooks", "")?.split("~~") ?: return
        val shelfBooksBuffer    = StringBuffer()
        var alreadyAdded        = false

        currentBookMarks.forEach {
            // The first field of each entry is its book id. A non-numeric or empty field gives
            // null and never matches.
            val currentBookId: Int? = it.split("~")[0].toIntOrNull()

            val thisBookMark = "$bookId~$sectionId~$chapterId~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation"
            var appendValue : String

            // This book's entry is replaced in place, so its position in the shelf order stays the
            // same.
            if (currentBookId == bookId) {
                appendValue     = thisBookMark
                alreadyAdded    = true
            } else {
                appendValue     = it
            }

            // The separator is added only between entries. With no stored value, the split yields
            // one empty string that appends nothing, so the new entry goes in without a leading
            // "~~".
            if (shelfBooksBuffer.isNotEmpty()) {
                appendValue = "~~$appendValue"
            }

            shelfBooksBuffer.append(appendValue)
        }

        // A book not yet on the shelf is added at the end.
        if (!alreadyAdded) {
            var appendValue: String = "$bookId~$sectionId~$chapterId~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation"

            if (shelfBooksBuffer.isNotEmpty()) {
                appendValue     = "~~$appendValue"
            }
            shelfBooksBuffer.append(appendValue)
        }

        with(sharedPref.edit()) {
            putString("StoreShelfBooks", shelfBooksBuffer.toString())
            apply()
        }
    }

    /**
     * Shows a progress dialog at 0 and starts the zip download; the listener gets the dialog and
     * the optional callbacks so it can report the outcome.
     */
    private fun downloadAssets(url: String, file: String, folder: String = "", size: Int,
                               failureHandler: (() -> Unit)? = null, successHandler: (() -> Unit)? = null) {
        runOnUiThread {
            val dialog = ProgressBarDialog(this)
            dialog.show()
            dialog.setDialog(
                getString(R.string.please_wait),
                getString(R.string.assets_downloading_message)
            )
            dialog.setProgress(0)

            val zipDownloader = ZipFileDownloader(this, file, folder, size,
                BookReaderDownloadListener(this, dialog, successHandler, failureHandler), true)
            zipDownloader.execute(url)
        }
    }

    /**
     * Reads the current metrics and swaps them, width into screenHeight and height into
     * screenWidth, before requesting the new orientation.
     */
    private fun setScreenOrientation() {

        val outMetrics  = DisplayMetrics()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics(outMetrics)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(outMetrics)
        }

        screenHeight    = outMetrics.widthPixels.toFloat()
        screenWidth     = outMetrics.heightPixels.toFloat()

        requestedOrientation = if (!currentOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }


        // The text area depends on screenWidth, so the engine is rebuilt and the chapter parsed
        // again; the menu is hidden last.
        initialiseEngine()
        initializeChapter()
        hideMenu(0)
    }

    private fun bookmarkPage() {
        // A bookmark holds id, section, section title, chapter, chapter entry, page, the four
        // display settings and a page text excerpt, all joined by "~".
        val bmData: String = "$bookId~$sectionId" +
                "~${bookMeta!!.sections[sectionId - 1].title}" +
                "~${chapterId}" +
                "~${bookMeta!!.sections[sectionId - 1].chapters[chapterId - 1]}" +
                "~$pageId" +
                "~$currentBackground" +
                "~$currentFontSize"   +
                "~$currentFontFace"   +
                "~$currentOrientation"+
                "~${getFirstTwoLinesInPageContent(this)}"

        val BOOK_DELIMITER = "~~"
        var bmOut  : String = ""

        val sharedPref = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

        // Bookmarks are stored as one string with entries joined by "~~"; an empty string splits
        // into one empty entry.
        val bookmarks = sharedPref.getString("PrefBookmarks", "")!!.trim()

        val bmList = bookmarks.split(BOOK_DELIMITER).toMutableList()

        // With more than 10 entries, the entry at index 10 is overwritten and the list joined
        // again, so the count does not grow past that; otherwise the new entry is appended.
        if (bmList.size > 10) {

            bmList.set(10, bmData)

            for ((index, value) in bmList.withIndex()) {
                bmOut += if (index == 0) value else BOOK_DELIMITER + value
            }
        } else {
            // With no stored bookmarks, the entry is saved without a leading separator.
            bmOut = bookmarks + if (bookmarks.isNotEmpty()) BOOK_DELIMITER + bmData else bmData
        }

        //Save the bookmark
        with (sharedPref.edit()) {
            // Each pass halves runs of double spaces, so 8 spaces become 4, then 2, then 1.
            putString("PrefBookmarks", bmOut.replace("  ", " ").replace("  ", " ").replace("  ", " "))
            apply()
        }

        // Confirms with a dialog after the apply call queues the write.
        showMessageDialog(this, "Bookmarks", "The page has been added to your favorites list.")
    }

    // Paragraph text of the current page, cut to 255 characters
    private fun getFirstTwoLinesInPageContent(activity: BookReaderActivity): String =
        activity.run {
            // Only Paragraph commands of the current page are joined, with no separator between
            // them.
            var chapterContent = ""

            chapter!!.pages[activity.pageId].commands.forEach {

                if (it.type == CommandType.Paragraph) {
                    chapterContent += it.script
                }
            }

            // For example, a 400-character paragraph text is cut to its first 255 characters.
            if (chapterContent.length > 255) {
                chapterContent = chapterContent.substring(0, 255)
            }

            chapterContent
        }

    private fun displayReadingToolsUI() {
        // Font changes affect the engine's sizes and the pagination, so the chapter is rebuilt
        // from page 0.
        fun reloadChapter(activity: BookReaderActivity) {
            activity.pageId = 0
            activity.initialiseEngine()
            activity.initializeChapter()
        }

        val fontDialog = ReadSettingsDialog(this)
        fontDialog.show()
        fontDialog.setDialog(currentFontSize, currentFontFace, currentBackground)
        // The three handlers receive the new size index, face index and background index; each
        // records an analytics event first.
        fontDialog.setHandlers({
            currentFontSize = it
            sendFirebaseEvent(firebaseAnalytics, "Font_size_$it")
            setFontMetrics()
            reloadChapter(this)
        },{
            currentFontFace = it
            sendFirebaseEvent(firebaseAnalytics, "Font_face_$it")
            setFontFace()
            reloadChapter(this)
        },{background ->
            currentBackground = background
            sendFirebaseEvent(firebaseAnalytics, "Bg_$background")
            // A background change only restyles; it does not parse the chapter again. Indexes that
            // PageLayout.of does not map are ignored.
            PageLayout.of(currentBackground)?.let {
                setLayout(it, true)
            }
        })

        // Reads the system brightness only while the cached value is 0; a missing setting gives
        // -1.
        if(brightnessProgress == 0){
            brightnessProgress = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)
        }

        // The first callback tracks the slider value and the second applies it.
        fontDialog.setBrightness(brightnessProgress, {
            brightnessProgress = it
        },{
            setBrightness()
        })

        // Kept so setLayout can dismiss it before starting a background download.
        settingDialog = fontDialog
    }

    private fun setBrightness(){
        // Below API 23 nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (Settings.System.canWrite(this)) {
                val layoutParams = window.attributes
                // Maps 0..255 to the window's 0..1 scale; for example, 128 gives about 0.502. Only
                // this window changes, not the system setting.
                layoutParams.screenBrightness = brightnessProgress.div(255f)
                window.attributes = layoutParams
            } else {
                // Without write-settings permission, the system screen for granting it is opened
                // and brightness is left as it was.
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    private fun makePurchase() {
        // Does nothing unless the billing client is connected.
        if (billingClient.isReady) {
            val skuList                 = listOf(resources.getString(R.string.iapp_id))
            val params: SkuDetailsParams= SkuDetailsParams.newBuilder().apply {
                setSkusList(skuList)
                setType(BillingClient.SkuType.INAPP)
            }.build()

            // Queries details for the single in-app product id from resources and shows the
            // purchase flow for the first result.
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->

                Log.d("WHILOGS", "billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")

                if (!skuDetailsList.isNullOrEmpty()) {
                    showPurchase(skuDetailsList[0])
                }
            }
        }
    }

    private fun showPurchase(skuDetails: SkuDetails) {
        runOnUiThread {
            val flowParams  = BillingFlowParams.newBuilder().apply {
                setSkuDetails(skuDetails)
            }.build()
            // The billing flow is launched on the UI thread with this activity as its host; the
            // result is only logged.
            val billingResult = billingClient.launchBillingFlow(this, flowParams)

            Log.d("WHILOGS", "billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")
        }
    }

    private fun showAd() {
        runOnUiThread {
            // Starts a new ad window. Loads before the timer fires display directly, as
            // initializeChapter checks this flag.
            adTimerOver = false

            if (app.adsRemoved) {
                displayPageContent()
            } else {
                // With an ad ready, the page is shown from the ad callbacks; without one, the page
                // is shown at once.
                if (interstitialAd != null) {

                    setCallBack()
                    interstitialAd?.show(this)
                } else {
                    displayPageContent()
                }

                // Restarts the timer: removing first keeps one pending post, and 300,000 ms is
                // five minutes until prepareAds loads the next ad.
                adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                adTimerHandler?.postDelayed(adTimerRunnable!!, 300_000)
            }
        }
    }

    private fun setCallBack() {
        // The page is displayed once the ad closes. The callback must be set before show() so
        // these events reach this activity.
        interstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                displayPageContent()
            }
            override fun onAdFailedToShowFullScreenContent(adError : AdError) {
                // Clears the loading flag so handleFirstTimeLoading can go ahead on the first
                // load.
                adLoadingInProgress = false
                // The ad that failed is dropped, so the page is shown without it.
                interstitialAd = null

                // Before the first page, this path ends in showAd, which finds no ad and displays
                // the page.
                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                } else {
                    displayPageContent()
                }
            }
            override fun onAdShowedFullScreenContent() {
                // An interstitial is shown only once, so the reference is dropped as soon as it
                // appears.
                interstitialAd = null
            }
        }
    }

    private fun prepareAds() {
        runOnUiThread {
            // Marks a load in progress and opens the ad window before the request goes out.
            adLoadingInProgress = true
            adTimerOver         = true

            prepareAdMob()

        }
    }

    private fun displayPageContent() {
        runOnUiThread {
            // Same view switch as hideLoadingView, followed by loading the current page into the
            // pages.
            isLoadingLayout = false
            findViewById<ViewAnimator>(R.id.pageAnimator).visibility        = View.VISIBLE
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility     = View.GONE

            //load the page content into the view
            setPageToPaperView()

            // From here on, chapter loads follow the timer rule in initializeChapter rather than
            // waiting for an ad load.
            firstPageLoaded = true
        }
    }

    private fun prepareAdMob() {
        val interstitialAdRequest: AdRequest = AdRequest.Builder().build()
        // A failed load clears the ad. Either outcome clears the in-progress flag and, before the
        // first page, asks handleFirstTimeLoading to continue.
        InterstitialAd.load(this,adIdInterstitial, interstitialAdRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                log(adError.message)
                interstitialAd = null

                adLoadingInProgress = false

                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                log("Ad was loaded.")
                // The loaded ad is kept for the next showAd call.
                this@BookReaderActivity.interstitialAd = interstitialAd

                adLoadingInProgress = false

                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }
        })
    }

    private fun handleFirstTimeLoading() {
        // Proceeds only when both the chapter and the ad load are done; each side calls this on
        // finishing, so the later one triggers it.
        if (pageLoaded && !adLoadingInProgress) {
            showAd()
        }
    }
}

/**
 * Opens the store listing for this app's own package name.
 */
fun rateNow(activity: BookReaderActivity) {
    openPlayStore(activity, activity.packageName)
}

fun mailNow(activity: BookReaderActivity) {
    // A mailto URI with ACTION_SENDTO goes to mail apps, with the subject built from the app name.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@readerapps.example", null))
    intent.putExtra(Intent.EXTRA_SUBJECT,
        "Reg: " + activity.resources.getString(R.string.app_name) + " - Suggestions")
    intent.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
    activity.startActivity(intent)
}

/**
 * Opens the store's developer page through the shared helper.
 */
fun moreApps(activity: BookReaderActivity) {
    openPlayStoreChannel(activity)
}
