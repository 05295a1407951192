package com.apps.hindi.economy.data

import android.content.Intent

/**
 * A bookmarked page, as BookReaderActivity.bookmarkPage stores it in "PrefBookmarks": the place
 * and settings it was read with, the section and chapter titles and the start of the page's text.
 */
class BookmarkData(
    val place: ShelfBookData,
    val sectionTitle: String,
    val chapterTitle: String,
    val content: String
) {

    val bookId: Int get() = place.bookId

    /**
     * Puts the extras BookReaderActivity reads to open this page.
     */
    fun setValuesToIntent(intent: Intent) = place.setValuesToIntent(intent)

    companion object {
        /**
         * Reads one entry: bookId~sectionId~sectionTitle~chapterId~chapterTitle~pageId~background~
         * fontSize~fontFace~orientation~content. The page text comes last and keeps any "~" it holds.
         */
        fun fromString(entry: String): BookmarkData {
            val fields = entry.split("~", limit = 11)
            // The place is the shelf record made of the fields other than the titles and text.
            val place = ShelfBookData.fromString(listOf(0, 1, 3, 5, 6, 7, 8, 9).joinToString("~") { fields[it] })
            return BookmarkData(place, fields[2], fields[4], fields[10])
        }
    }
}
