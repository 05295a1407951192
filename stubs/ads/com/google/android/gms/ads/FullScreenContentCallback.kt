// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), used for builds and tests
// without the real SDK and without network access. Only the members the app calls exist.
package com.google.android.gms.ads

/** Stand-in: events of a full-screen ad; every method does nothing unless overridden. */
abstract class FullScreenContentCallback {

    /** The ad was closed. */
    open fun onAdDismissedFullScreenContent() {
    }

    /** The ad could not be shown: the stand-in calls this when the activity is not visible. */
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {
    }

    /** The ad is being shown. */
    open fun onAdShowedFullScreenContent() {
    }
}
