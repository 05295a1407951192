/*
 * A numbered chapter with a title, description, heading and ordered BMLTag contents.
 */
package com.apps.hindi.economy.reader.data

data class BMLChapter(val id: Int, var title: String = "", var description: String = "", var pageHeading: String = "") :BMLTag(id.toString()){
    val contents: MutableList<BMLTag> = ArrayList()
}
