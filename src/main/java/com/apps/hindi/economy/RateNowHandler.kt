/*
 * Wraps rateNow for the reader activity as a no-argument callback.
 */
package com.apps.hindi.economy

class RateNowHandler(val activity: BookReaderActivity) : () -> Unit {

    override fun invoke() {
        rateNow(activity)
    }
}
