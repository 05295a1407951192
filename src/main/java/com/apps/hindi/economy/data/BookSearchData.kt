package com.apps.hindi.economy.data

/**
 * One search hit inside a book: the first matching line of a chapter.
 */
data class BookSearchData(
    val sectionTitle: String,
    val chapterTitle: String,
    val lineContent: String,
    val sectionIndex: Int,
    val chapterIndex: Int
)
