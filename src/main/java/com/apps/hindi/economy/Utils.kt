package com.apps.hindi.economy

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import com.apps.hindi.economy.dialog.CustomDialog
import com.apps.hindi.economy.dialog.MessageDialog
import com.apps.hindi.economy.dialog.PromoAppDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

/** Google's public test unit id for interstitial ads. */
const val adIdInterstitial: String = "ca-app-pub-3940256099942544/1033173712"

/** Google's public test unit id for banner ads (any banner size). */
const val adIdBanner: String = "ca-app-pub-3940256099942544/6300978111"

/**
 * Shows a message with one OK button; the dialog closes before handler runs.
 */
fun showMessageDialog(activity: Activity, title: String, message: String, handler: () -> Unit = {}) {
    val dialog = MessageDialog(activity)
    dialog.show()
    dialog.setDialog(title, message, handler)
}

/**
 * Shows a message with one OK button; the dialog closes before handler runs.
 */
fun showMessage(activity: Activity, title: String, desc: String, handler: () -> Unit) {
    informUser(activity, title, desc, Pair("OK", handler))
}

/**
 * Asks the user to choose between two buttons, each a Pair of its text and its handler.
 */
fun askUser(activity: Activity, title: String, message: String,
            btn1: Pair<String, () -> Unit>, btn2: Pair<String, () -> Unit>) {
    val dialog = CustomDialog(activity)
    dialog.show()
    dialog.setDialog(title, message, btn1, btn2)
}

/**
 * Tells the user something, with one button given as a Pair of its text and its handler.
 */
fun informUser(activity: Activity, title: String, message: String, btn: Pair<String, () -> Unit>) {
    val dialog = CustomDialog(activity)
    dialog.show()
    dialog.setDialog(title, message, btn)
}

/**
 * Shows a promoted app; handler runs when the user taps install.
 */
fun showPromoDialog(activity: Activity, title: String, desc: String, imageUrl: String, handler: () -> Unit) {
    val dialog = PromoAppDialog(activity, title, desc, imageUrl)
    dialog.show()
    dialog.setDialog(handler)
}

/**
 * Opens the app's page in the Play Store app, or in the browser when there is no store app.
 */
fun openPlayStore(activity: Activity, appId: String) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId")))
    } catch (e: ActivityNotFoundException) {
        activity.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$appId")))
    }
}

/**
 * Opens the developer's page in the Play Store app, or in the browser when there is no store app.
 */
fun openPlayStoreChannel(activity: Activity) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Reader+Apps")))
    } catch (e: ActivityNotFoundException) {
        activity.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/developer?id=Reader+Apps")))
    }
}

/**
 * Hides the navigation and status bars (immersive sticky: a swipe shows them for a while).
 */
@Suppress("DEPRECATION")
fun hideSystemNavigationBar(activity: Activity) {
    activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}

fun dpToPixel(activity: Activity, dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.resources.displayMetrics).toInt()

fun sendFirebaseEvent(analytics: FirebaseAnalytics, name: String) {
    analytics.logEvent(name, null)
}

fun log(text: String) {
    Log.d("WHILOGS", text)
}

/**
 * Adds a banner ad to the layout and loads it.
 */
fun showBanner(activity: Activity, layout: LinearLayout) {
    val adView = AdView(activity)
    adView.setAdSize(AdSize.BANNER)
    adView.adUnitId = adIdBanner
    layout.addView(adView)
    adView.loadAd(AdRequest.Builder().build())
}

/**
 * Sets a click listener that plays R.anim.button_click on this view and runs handler when the
 * animation ends.
 */
fun View.clickAnimation(context: Context, handler: () -> Unit) {
    setOnClickListener {
        val animation = AnimationUtils.loadAnimation(context, R.anim.button_click)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) { /* Not implemented */ }
            override fun onAnimationRepeat(animation: Animation) { /* Not implemented */ }
            override fun onAnimationEnd(animation: Animation) {
                handler()
            }
        })
        startAnimation(animation)
    }
}

/**
 * The same as clickAnimation, for buttons.
 */
fun View.buttonPress(context: Context, handler: () -> Unit) = clickAnimation(context, handler)
