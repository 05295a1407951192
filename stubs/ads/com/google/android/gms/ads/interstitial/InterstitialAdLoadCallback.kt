// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), used for builds and tests
// without the real SDK and without network access. Only the members the app calls exist.
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

/** Stand-in: the result of [InterstitialAd.load]; every method does nothing unless overridden. */
abstract class InterstitialAdLoadCallback {

    /** An ad is ready to show. */
    open fun onAdLoaded(interstitialAd: InterstitialAd) {
    }

    /** No ad could be loaded. The stand-in always loads, so it never calls this. */
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {
    }
}
