/*
 * Wraps mailNow for the reader activity as a no-argument callback.
 */
package com.apps.hindi.economy

class MailNowHandler(val activity: BookReaderActivity): () -> Unit {

    override fun invoke() {
        mailNow(activity)
    }

}
