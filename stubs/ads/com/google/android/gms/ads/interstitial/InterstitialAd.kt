// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), used for builds and tests
// without the real SDK and without network access. Only the members the app calls exist.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Stand-in interstitial. [load] always succeeds; [show] opens a full-screen [Dialog] holding a
 * solid coloured view with the word "Ad" and a "Close" button, or fails if the activity is hidden.
 */
class InterstitialAd private constructor() {

    /** Receives the show and dismiss events of this ad. */
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Calls onAdShowedFullScreenContent, then shows the ad dialog. Closing the dialog (its Close
     * button or back) dismisses it and calls onAdDismissedFullScreenContent. An activity that is
     * no longer visible gets onAdFailedToShowFullScreenContent instead, as the SDK's
     * app-not-in-foreground error (code 3).
     */
    fun show(activity: Activity) {
        if ((activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == false) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                AdError(3, "The app is not in the foreground.", "com.google.android.gms.ads"))
            return
        }
        fullScreenContentCallback?.onAdShowedFullScreenContent()

        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.rgb(0x30, 0x3f, 0x9f))

        val label = TextView(activity)
        label.text = "Ad"
        label.setTextColor(Color.WHITE)
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f)
        root.addView(label, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))

        val close = Button(activity)
        close.text = "Close"
        close.setOnClickListener { dialog.dismiss() }
        root.addView(close, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END))

        dialog.setContentView(root)
        dialog.setOnDismissListener {
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
        dialog.show()
    }

    companion object {
        /** Posts onAdLoaded with a new ad on the main looper; there is no network request. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                loadCallback.onAdLoaded(InterstitialAd())
            }
        }
    }
}
