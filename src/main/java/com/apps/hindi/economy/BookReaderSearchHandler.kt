/*
 * Serves as a (String) -> Unit callback that opens BookSearchActivity, passing the current book id
 * and the search term as extras.
 */
package com.apps.hindi.economy

import android.content.Intent

class BookReaderSearchHandler(val activity: BookReaderActivity): (String) -> Unit {

    override fun invoke(searchTerm: String) {
        val intent = Intent(activity, BookSearchActivity::class.java)
        intent.putExtra("BOOK_ID", activity.bookId)
        intent.putExtra("KEYWORD", searchTerm)
        activity.startActivity(intent)
    }

}
