// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), used for builds and tests
// without the real SDK and without network access. Only the members the app calls exist.
package com.google.android.gms.ads

/** Stand-in: a banner size in dp. */
class AdSize(val width: Int, val height: Int) {

    companion object {
        /** 320x50 dp. */
        @JvmField
        val BANNER = AdSize(320, 50)

        /** 300x250 dp. */
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
