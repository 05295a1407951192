package com.apps.hindi.economy.data

import android.content.Intent

/**
 * A book on the shelf with the place and settings it was last read with, one record of
 * "StoreShelfBooks": bookId~section~chapter~page~background~fontSize~fontFace~orientation.
 */
class ShelfBookData(
    val bookId: Int,
    val sectionId: Int,
    val chapterId: Int,
    val pageId: Int,
    val background: Int,
    val fontSize: Int,
    val fontFace: Int,
    val orientation: Boolean
) {

    /**
     * Puts the extras BookReaderActivity reads to reopen the book where it was left.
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
        fun fromString(record: String): ShelfBookData {
            val fields = record.split("~")
            return ShelfBookData(
                fields[0].toInt(),
                fields[1].toInt(),
                fields[2].toInt(),
                fields[3].toInt(),
                fields[4].toInt(),
                fields[5].toInt(),
                fields[6].toInt(),
                fields[7].toBoolean()
            )
        }
    }
}
