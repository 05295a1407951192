// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), used for builds and tests
// without the real SDK and without network access. Only the members the app calls exist.
package com.google.android.gms.ads

/** Stand-in: an ad error with its code, message and domain. */
open class AdError(val code: Int, val message: String, val domain: String)
