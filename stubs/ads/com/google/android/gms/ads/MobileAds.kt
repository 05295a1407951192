// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), used for builds and tests
// without the real SDK and without network access. Only the members the app calls exist.
package com.google.android.gms.ads

import android.content.Context

/** Stand-in: initialising does nothing. */
object MobileAds {

    @JvmStatic
    fun initialize(context: Context) {
    }
}
