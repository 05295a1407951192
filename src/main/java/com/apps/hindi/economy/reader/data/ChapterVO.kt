/*
 * Holds a chapter's pages as a mutable PageVO list that starts empty.
 */
package com.apps.hindi.economy.reader.data

class ChapterVO {

    val pages: MutableList<PageVO> = ArrayList()
}
