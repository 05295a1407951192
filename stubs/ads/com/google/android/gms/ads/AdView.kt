// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), used for builds and tests
// without the real SDK and without network access. Only the members the app calls exist.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Stand-in banner: an empty FrameLayout until [loadAd] is called, then it holds one child, a
 * solid coloured TextView reading "Ad" sized by its AdSize in dp.
 */
class AdView(context: Context) : FrameLayout(context) {

    /** The banner size; must be set before [loadAd]. */
    private var adSize: AdSize? = null

    /** The ad unit id; kept but not used. */
    var adUnitId: String = ""

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    /** Shows the placeholder at once; there is no network request. */
    fun loadAd(adRequest: AdRequest) {
        val size = adSize ?: throw IllegalStateException("The ad size must be set before loadAd is called.")
        val density = resources.displayMetrics.density

        val placeholder = TextView(context)
        placeholder.text = "Ad"
        placeholder.gravity = Gravity.CENTER
        placeholder.setTextColor(Color.WHITE)
        placeholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        placeholder.setBackgroundColor(Color.rgb(0x42, 0x85, 0xf4))

        removeAllViews()
        addView(placeholder, FrameLayout.LayoutParams(
            (size.width * density + 0.5f).toInt(),
            (size.height * density + 0.5f).toInt(),
            Gravity.CENTER))
    }
}
