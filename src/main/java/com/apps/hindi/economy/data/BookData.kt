package com.apps.hindi.economy.data

import org.json.JSONObject

/**
 * A book of the store. downloadSize is the size of its zip in KB.
 */
class BookData(
    val id: Int,
    title: String,
    val author: String,
    val published: String,
    desc: String,
    val tags: List<String>,
    val comments: List<String>,
    val downloadSize: Int
) : PagerData(title, desc) {

    companion object {
        /**
         * Reads one entry of a category's "books" array.
         */
        fun fromJSON(json: JSONObject): BookData {
            val tags = json.getJSONArray("tags")
            val comments = json.getJSONArray("comments")
            return BookData(
                json.getInt("id"),
                json.getString("title"),
                json.getString("author"),
                json.getString("published"),
                json.getString("desc"),
                List(tags.length()) { tags.getString(it) },
                List(comments.length()) { comments.getString(it) },
                json.getInt("size")
            )
        }
    }
}
