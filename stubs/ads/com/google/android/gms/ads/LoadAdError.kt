// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), used for builds and tests
// without the real SDK and without network access. Only the members the app calls exist.
package com.google.android.gms.ads

/** Stand-in: an error while loading an ad. The stand-in never fails to load, so nothing creates one. */
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
