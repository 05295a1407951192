package com.apps.hindi.economy.dialog

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.apps.hindi.economy.R
import com.apps.hindi.economy.adIdBanner
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Asks before leaving the app, with an ad under the question.
 */
class ExitDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_exit) {

    /**
     * EXIT closes the dialog, then runs handler; cancel only closes it.
     */
    fun setDialog(handler: () -> Unit) {
        findViewById<Button>(R.id.btn_dialog_ok).setOnClickListener {
            dismiss()
            handler()
        }
        findViewById<Button>(R.id.btn_dialog_cancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Puts a new medium rectangle ad into the ad container and loads it.
     */
    fun refreshNativeAd() {
        val container = findViewById<LinearLayout>(R.id.exit_dialog_ad_container)
        val adView = AdView(activity)
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
        adView.adUnitId = adIdBanner
        container.removeAllViews()
        container.addView(adView)
        container.visibility = View.VISIBLE
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * Empties and hides the ad container.
     */
    fun removeNativeAd() {
        val container = findViewById<LinearLayout>(R.id.exit_dialog_ad_container)
        container.removeAllViews()
        container.visibility = View.GONE
    }
}
