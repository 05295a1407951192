/*
 * Wraps moreApps for the reader activity as a no-argument callback.
 */
package com.apps.hindi.economy

class MoreAppsHandler(val activity: BookReaderActivity): () -> Unit {

    override fun invoke() {
        moreApps(activity)
    }

}
