package com.apps.hindi.economy.data

import android.content.Intent

/**
 * A bookmarked page, as BookReaderActivity.bookmarkPage stores it in "PrefBookmarks".
 */
class BookmarkData(
    val bookId: Int,
    val sectionId: Int,
    val sectionTitle: String,
    val chapterId: Int,
    val chapterTitle: String,
    val pageId: Int,
    val background: Int,
    val fontSize: Int,
    val fontFace: Int,
    val orientation: Boolean,
    val content: String
) {

    /**
     * Puts the extras BookReaderActivity reads to open this page.
     */
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("BookId", bookId)
        intent.putExtra("SectionId", sectionId)
        intent.putExtra("ChapterId", chapterId)
        intent.putExtra("PageId", pageId)
        intent.putExtra("BackgroundId", background)
        intent.putExtra("FontSize", fontSize)
        intent.putExtra("FontFace", fontFace)
        intent.putExtra("ScreenOrientation", orientation)
    }

    companion object {
        /**
         * Reads one entry: bookId~sectionId~sectionTitle~chapterId~chapterTitle~pageId~background~
         * fontSize~fontFace~orientation~content. The page text comes last and keeps any "~" it holds.
         */
        fun fromString(entry: String): BookmarkData {
            val fields = entry.split("~", limit = 11)
            return BookmarkData(
                fields[0].toInt(),
                fields[1].toInt(),
                fields[2],
                fields[3].toInt(),
                fields[4],
                fields[5].toInt(),
                fields[6].toInt(),
                fields[7].toInt(),
                fields[8].toInt(),
                fields[9].toBoolean(),
                fields[10]
            )
        }
    }
}
