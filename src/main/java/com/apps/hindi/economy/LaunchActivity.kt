/*
 * Runs the home screen of the book reader. On start it loads the store catalogue from a saved copy
 * or the bundled asset and builds one tab per category. It then checks a remote version number
 * and, if that is newer, downloads and saves the catalogue and rebuilds the tabs once the user
 * confirms. It also sets up ads and an in-app purchase check that hides the ads once bought, and
 * it sends notification extras to a promo, a web page, a book preview or the reader. Most shared
 * state, such as the shelf, the store data and the flags, lives in the application object.
 */
package com.apps.hindi.economy

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.apps.hindi.economy.data.BookData
import com.apps.hindi.economy.data.CategoryData
import com.apps.hindi.economy.delegates.LaunchBookDelegate
import com.apps.hindi.economy.delegates.LaunchPromoDelegate
import com.apps.hindi.economy.dialog.CustomDialog
import com.apps.hindi.economy.dialog.ExitDialog
import com.apps.hindi.economy.dialog.HelpUsDialog
import com.apps.hindi.economy.dialog.RateNowDialog
import com.apps.hindi.economy.dialog.SearchDialog
import com.apps.hindi.economy.util.HTTPManager
import com.apps.hindi.economy.view.CategoryFragment
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * Implements both delegate interfaces; bookClicked and promoClicked at the end handle the book and
 * promo taps passed through them.
 */
class LaunchActivity : AppCompatActivity(), LaunchBookDelegate, LaunchPromoDelegate {

	/**
	 * Set first in onCreate; every other method reads it, so nothing that uses it may run before
	 * that assignment.
	 */
	lateinit var app: ReaderApplication

	/**
	 * Only prepareNativeAds creates this, so it stays null when ads were already removed at start,
	 * and onBackPressed then skips the exit dialog.
	 */
	private var exitDialog: ExitDialog? = null

	/**
	 * Created only while ads are shown; the purchase listener reaches it through this field to
	 * acknowledge purchases.
	 */
	private var billingClient: BillingClient? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_launch)
		app = application as ReaderApplication

		app.addPackagedBookToShelf()

		MobileAds.initialize(this)
		var jsonStr = ""
		// Prefers the copy that fetchStoreJSON writes to the files directory, so a downloaded
		// catalogue is used on later starts; the bundled asset is the fallback.
		val reader: BufferedReader =
			if(app.hasLocalAssetFile(filesDir.absolutePath, "store-hi.json")) {
				FileInputStream(filesDir.absolutePath + "/store-hi.json").bufferedReader()
			} else {
				assets.open("store-hi.json").bufferedReader()
			}

		// use closes the reader even if reading throws; jsonStr keeps the raw text, which the book
		// promo branch below parses again.
		reader.use {
			jsonStr = it.readText()
		}

		// Posting defers the parse and the tab build until after onCreate has returned.
		Handler(Looper.getMainLooper()).post {
			updateStore(JSONObject(jsonStr))
		}

		// Runs alongside the local load; if the server has a newer version, a dialog later
		// replaces the catalogue shown now.
		fetchStoreJSON()

		findViewById<Toolbar>(R.id.book_launch_toolbar).title = "होम"
		val titleColor = ContextCompat.getColor(this, R.color.colorAccent)
		findViewById<Toolbar>(R.id.book_launch_toolbar).setTitleTextColor(titleColor)
		findViewById<Toolbar>(R.id.book_launch_toolbar).overflowIcon?.setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP)
		setSupportActionBar(findViewById(R.id.book_launch_toolbar))

		// Billing is checked only while ads are shown; a purchase found there sets adsRemoved and
		// hides the banner.
		if(!app.adsRemoved) {
			prepareBilling()
			prepareNativeAds()
			showBanner(this, findViewById(R.id.book_launch_ad_banner))
		}

		// Each check below tests only whether a key exists, not what value it holds.
		val pref = this.getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

		if(!pref.contains("IS_INSTALL_DATE_RECEIVED")) {
			app.setAppOpened()
		}

		// The notice appears only to users who already have bookmarks, but the informed flag is
		// set either way.
		if(!pref.contains("IS_BOOKMARK_RESET_SHOWN")) {
			if(app.getBookmarks().isNotEmpty()) {
				showMessageDialog(this,
					resources.getString(R.string.sorry),
					resources.getString(R.string.bookmark_reset_user_text))
			}
			app.setBookmarkResetInformed()
		}

		receiveDeviceFCMToken()

		// Notification extras pick at most one route, checked in this order: app promo, HTML link,
		// book promo; with none of these keys the rating prompt may show instead.
		val bundle = intent.extras
		if(bundle != null && bundle.containsKey("app_id")) {
			val appId = bundle.getString("app_id")
			if(appId != null) {
				val appTitle = bundle.getString("app_title") ?: ""
				val appDesc = bundle.getString("app_description") ?: ""
				val appImage = bundle.getString("app_image_url") ?: ""

				if (appId.isNotEmpty() && app.isDeviceOnline()
					&& appTitle.isNotEmpty()
					&& appDesc.isNotEmpty()
					&& appImage.isNotEmpty()) {
					showPromoDialog(this, appTitle, appDesc, appImage) {
						openPlayStore(this, appId.trim())
					}
				} else {
					//Without complete promo details (or offline), open the promotional apps screen
					val intent = Intent(this, PromotionalActivity::class.java)

					startActivity(intent)
				}
			}
		} else if(bundle != null && bundle.containsKey("html_link")) {
			val htmlLink = bundle.getString("html_link")
			if(htmlLink != null) {
				if(htmlLink.isNotEmpty()) {
					val intent = Intent(this, HTMLActivity::class.java)
					intent.putExtra("notif_url", htmlLink)

					startActivity(intent)
				}
			}
		} else if(bundle != null && bundle.containsKey("book_promo_id")) {
			// A missing or non-numeric id gives null and nothing opens; for example "12a" is
			// ignored.
			val bookId = bundle.getString("book_promo_id")?.toIntOrNull()
			if(bookId != null) {

				// Books already on the shelf open straight in the reader with their stored values;
				// other books go to the preview.
				if(app.shelfBookIds.contains(bookId)) {
					val readerIntent = Intent(this, BookReaderActivity::class.java)
					app.shelfBooks.firstOrNull { it.bookId == bookId }
						?.setValuesToIntent(readerIntent)
					startActivity(readerIntent)
				} else {
					// Looks the book up in the catalogue text read at start, not in any newer
					// catalogue downloaded later.
					val bookData = app.getBookData(
						JSONObject(jsonStr),
						bookId
					)

					app.setBookData(bookData)

					// Chapter and section default to 1 when the notification leaves them out.
					val chapterId = bundle.getString("book_promo_chapter_id") ?: "1"
					val sectionId = bundle.getString("book_promo_section_id") ?: "1"

					val intent = Intent(this, BookPreviewActivity::class.java)
					intent.putExtra("ChapterId", chapterId.toInt())
					intent.putExtra("SectionId", sectionId.toInt())
					intent.putExtra("IS_BOOK_PROMO", true)

					startActivity(intent)
				}
			}
		} else {
			// The three callbacks handle rate, later and deny: the first opens the store listing
			// and records the rating, the second resets the play count, and the third records the
			// refusal.
			if(app.canRatingNowShown()) {
				val rateDialog = RateNowDialog(this)
				rateDialog.show()
				rateDialog.setDialog({
					openPlayStore(this, packageName)
					app.setUserRated()
				}, {
					app.resetTotalTimesPlayed()
				}, {
					app.setUserDenied()
				})
			}
		}

		// last_read takes precedence; bookmarks open only when open_store is absent.
		if(intent.getStringExtra("last_read") != null) {
			openLastReadBook()
		} else if(intent.getStringExtra("open_store") == null && intent.getStringExtra("book_marks") != null) {
			val intent = Intent(this, BookmarkActivity::class.java)
			startActivity(intent)
		}
	}

	private fun receiveDeviceFCMToken() {
		// The request completes asynchronously; on failure it only logs, and the stored token is
		// left unchanged.
		FirebaseMessaging.getInstance().token.addOnCompleteListener(
			OnCompleteListener { task ->
				if (!task.isSuccessful) {
					Log.d("WHILOGS_DEVICE_TOKEN", "getInstanceId failed", task.exception)
					return@OnCompleteListener
				}

				// Get the FCM registration token
				val token = task.result
				// An empty stored token marks the first successful fetch, so the topic
				// subscriptions and the saving of the token happen once; later launches skip both.
				if (app.fcmDeviceToken.isEmpty()) {
					Firebase.messaging.subscribeToTopic("HindiReaderV1")
					Firebase.messaging.subscribeToTopic("IndianEconomicsHin")
					Log.d("WHILOGS_DEVICE_TOKEN", token)
					app.fcmDeviceToken = token
				}
			})
	}

	override fun onResume() {
		super.onResume()
		// Runs on every resume, so a purchase recorded while the activity was in the background
		// also hides the banner here.
		if(app.adsRemoved) {
			removeAdsBanner()
		}

		// The flag is cleared before the refresh, so each download triggers one rebuild.
		if (app.hasBookDownloaded) {
			app.hasBookDownloaded = false
			refreshStoreList()
		}
	}

	override fun onBackPressed() {
		// While ads are shown and the exit dialog exists, back finishes only after the user
		// confirms in the dialog; otherwise back acts normally.
		if(!app.adsRemoved && exitDialog != null) {
			val dialog = exitDialog ?: return
			dialog.show()
			dialog.setDialog({
				super.onBackPressed()
			})
		} else {
			super.onBackPressed()
		}
	}


	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater: MenuInflater = menuInflater
		inflater.inflate(R.menu.action_bar_menus, menu)

		return true
	}

	private fun rateNow(activity: LaunchActivity) {
		openPlayStore(activity, activity.packageName)
	}

	/**
	 * Opens a mail composer for the support address, with the app name in the subject and a short
	 * greeting as the body.
	 */
	private fun mailNow(activity: LaunchActivity) {
		val emailIntent = Intent(
			Intent.ACTION_SENDTO,
			Uri.fromParts("mailto", "support@mail.example", null)
		)
		emailIntent.putExtra(
			Intent.EXTRA_SUBJECT,
			"Reg: " + activity.resources.getString(R.string.app_name) + " - Suggestions"
		)
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi there, \n")
		activity.startActivity(emailIntent)
	}

	private fun moreApps(activity: LaunchActivity) {
		openPlayStoreChannel(activity)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.action_bookmark -> {
				val intent = Intent(this, BookmarkActivity::class.java)
				startActivity(intent)
			}

			R.id.action_facebook -> {
				// Defaults to the web page; if the social app is installed and enabled, the deep
				// link replaces it. A missing package throws NameNotFoundException, which keeps
				// the web intent.
				var facebookIntent =
					Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"))
				try {
					val applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0)
					if (applicationInfo.enabled) {
						facebookIntent = Intent(
							Intent.ACTION_VIEW, Uri.parse(
								"fb://facewebmodal/f?href=https://www.facebook.com/examplepage"
							)
						)
					}
				} catch (ignored: PackageManager.NameNotFoundException) { }
				startActivity(facebookIntent)
			}

			R.id.action_help -> {
				val helpUsDialog = HelpUsDialog(this)
				helpUsDialog.show()
				helpUsDialog.setDialog({
					rateNow(this)
				}, {
					mailNow(this)
				}, {
					moreApps(this)
				})
			}

			R.id.action_last_read -> {
				openLastReadBook()
			}

			R.id.action_mail -> {
				mailNow(this)
			}

			R.id.action_more_apps -> {
				moreApps(this)
			}

			R.id.action_rate_app -> {
				rateNow(this)
			}

			R.id.action_search -> {
				val dialog = SearchDialog(this)
				dialog.show()
				dialog.setDialog {
					val intent = Intent(this, StoreSearchActivity::class.java)
					intent.putExtra("KEYWORD", it)

					startActivity(intent)
				}
			}
		}
		// Every branch falls through to here, so the returned value always comes from the
		// superclass.
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Checks in two steps. A small text file holds an integer version, and the full catalogue is
	 * downloaded only when that number is higher than storeVersionNo. For example, stored 4 and
	 * remote 5 downloads, while remote 4 does not. Text that is not a number stops the check.
	 */
	private fun fetchStoreJSON() {
		runOnUiThread {
			if (app.isDeviceOnline()) {
				HTTPManager.getText(this, "https://books.cdn.example/books/store/hindi/book_store_hi_version.txt") { isReceived, code, str ->
					if(isReceived && code == 200 && str != null) {
						val storeVersion = str.toIntOrNull() ?: return@getText
						if (app.storeVersionNo < storeVersion) {
							HTTPManager.getJSON(this, "https://books.cdn.example/books/store/hindi/store-hi.json") { isReceived, code, jObj, errMess ->
								if(isReceived && code == 200 && jObj != null) {
									// The file is written before the version number is raised, so
									// the next start reads the new file that onCreate prefers.
									FileOutputStream(File(filesDir.absolutePath, "store-hi.json")).use {
										it.write(jObj.toString().toByteArray())
									}

									app.storeVersionNo = storeVersion
									newStoreFileFound(jObj)
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so OK, which applies the new catalogue, is its only way out.
	 */
	fun newStoreFileFound(data: JSONObject) {
		runOnUiThread {
			val dialog = CustomDialog(this)
			dialog.setCancelable(false)
			dialog.show()
			dialog.setDialog("New books!..", "We have found new books in the store, refreshing the store", Pair("OK", {
				updateStore(data)
			}))
		}
	}

	fun updateStore(data: JSONObject) {
		app.loadStoreJSON(data)
		//Refresh the store ui
		refreshStoreList()
	}

	/**
	 * Builds one fragment per category index, and each fragment receives only its index.
	 * currentItem defaults to 0, so every refresh returns to the first tab.
	 */
	private fun refreshStoreList(currentItem: Int = 0) {
		val fragments = app.storeData.categories
			.mapIndexed { index, _ -> CategoryFragment.newInstance(index) }
			.toTypedArray()

		runOnUiThread {
			// A new adapter is set on every refresh, so the pages always match the current
			// category list.
			findViewById<ViewPager2>(R.id.book_launch_viewpager).adapter = object : FragmentStateAdapter(this) {
				override fun getItemCount(): Int = fragments.size

				override fun createFragment(position: Int): Fragment = fragments[position]
			}

			// The mediator is recreated with each adapter; the two booleans are autoRefresh on and
			// smoothScroll off, and tab titles come from the matching category.
			TabLayoutMediator(findViewById(R.id.tabLayout), findViewById(R.id.book_launch_viewpager), true, false) { tab, position ->
				tab.text = app.storeData.categories[position].title
			}.attach()

			findViewById<ViewPager2>(R.id.book_launch_viewpager).setCurrentItem(currentItem)
		}
	}

	/**
	 * A stored id of -1 means no book has been read. The rest of the position comes from
	 * preferences with defaults: section and chapter 1, page 0, font size 2, font face and
	 * background 0.
	 */
	private fun openLastReadBook() {
		val pref = this.getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

		val bookId = pref.getInt("LastReadBookId", -1)
		if (bookId == -1) {
			showMessageDialog(
				this,
				"No last read page",
				"You didn't read any book from this app.."
			)
		} else {
			app.setBookData(bookId)

			val intent = Intent(this, BookReaderActivity::class.java)
			intent.putExtras(Bundle().apply {
				putInt("BookId", bookId)
				putInt("SectionId", pref.getInt("LastReadSectionId", 1))
				putInt("ChapterId", pref.getInt("LastReadChapterId", 1))
				putInt("PageId", pref.getInt("LastReadPageId", 0))
				putInt("FontSize", pref.getInt("LastReadFontSize", 2))
				putInt("FontFace", pref.getInt("LastReadFontFace", 0))
				putInt("BackgroundId", pref.getInt("LastReadBackground", 0))
				putBoolean("ScreenOrientation", pref.getBoolean("LastReadOrientation", false))
			})

			startActivity(intent)
		}
	}

	
	/**
	 * Two paths detect the ad removal purchase: the listener handles new purchases, and once
	 * connected, the owned-purchase and history queries catch earlier ones by matching the product
	 * id.
	 */
	private fun prepareBilling() {
		
		val purchaseUpdate = PurchasesUpdatedListener { billingResult, purchases ->
			if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
				for (purchase in purchases) {
					if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
						app.setAdsRemoved()
						removeAdsBanner()

						// Unacknowledged purchases are acknowledged here, and the result is only
						// logged.
						if (!purchase.isAcknowledged) {
							val acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(purchase.purchaseToken)
									.build()
							billingClient?.acknowledgePurchase(acknowledgePurchaseParams) {
								Log.d(
									"WHILOGS",
									"billingResult: ${it.responseCode}, ${it.debugMessage}"
								)
							}
						}
					}
				}
			}
		}

		billingClient = BillingClient.newBuilder(this)
			.enablePendingPurchases()
			.setListener(purchaseUpdate)
			.build()

		billingClient?.startConnection(object : BillingClientStateListener {
			override fun onBillingSetupFinished(billingResult: BillingResult) {
				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					// Any owned purchase whose SKU equals iapp_id removes the ads.
					billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchasesList ->
						purchasesList.forEach { purchase ->
							purchase.skus.forEach {
								if(it == getString(R.string.iapp_id)) {
									app.setAdsRemoved()
									removeAdsBanner()
								}
							}
						}
					}
					// History records are matched against the same id, so a past purchase also
					// removes the ads.
					billingClient?.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { billingResult, histories ->
						if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && histories != null) {
							histories.forEach { record ->
								record.skus.forEach {
									if(it == getString(R.string.iapp_id)) {
										app.setAdsRemoved()
										removeAdsBanner()
									}
								}
							}
						}
					}
				}
			}

			override fun onBillingServiceDisconnected() {}
		})
	}

	/**
	 * Hides the banner, drops the exit dialog's native ad, then tells each category fragment to
	 * hide its own banner.
	 */
	private fun removeAdsBanner() {
		findViewById<LinearLayout>(R.id.book_launch_ad_banner).visibility = View.GONE
		exitDialog?.removeNativeAd()
		hideRemoveAdsBanner()
	}

	/**
	 * Posts to the UI thread and reaches only fragments that are currently attached to the
	 * fragment manager.
	 */
	fun hideRemoveAdsBanner() {
		runOnUiThread {
			val list = supportFragmentManager.fragments
			for (item in list) {
				if (item is CategoryFragment) {
					item.hideRemoveAdBanner()
				}
			}
		}
	}

	/**
	 * Creates the exit dialog and loads its ad up front, so it is ready when back is pressed.
	 */
	private fun prepareNativeAds() {
		exitDialog = ExitDialog(this)
		exitDialog?.refreshNativeAd()
	}

	/**
	 * Only BookData entries respond. Shelf books open in the reader and others in the preview, and
	 * the shelf entry's values are copied into the intent when one is found.
	 */
	override fun bookClicked(category: CategoryData, position: Int) {
		when (val book = category.pageData[position]) {
			is BookData -> {
				app.setBookData(book)
				val intent = if (app.shelfBookIds.contains(book.id)) {
					Intent(this, BookReaderActivity::class.java)
				} else {
					Intent(this, BookPreviewActivity::class.java)
				}

				app.shelfBooks.firstOrNull { book.id == it.bookId }
					?.setValuesToIntent(intent)

				startActivity(intent)
			}
		}
	}

	/**
	 * Opens the store page for the tapped app's id.
	 */
	override fun promoClicked(appId: String) {
		openPlayStore(this, appId)
	}
}
