package com.apps.hindi.economy.data

import org.json.JSONObject

/**
 * A section of a book; it lives in the file "section<id>.bml". chapters holds the chapter titles,
 * chapter N at index N - 1.
 */
class SectionMeta(val id: Int, val title: String, val chapters: List<String>)

/**
 * The table of contents of a book, read from its book_meta.json.
 */
class BookMeta(val id: Int, val title: String, val hasImages: Boolean, val sections: List<SectionMeta>) {

    companion object {
        fun fromJSON(json: JSONObject): BookMeta {
            val sections = json.getJSONArray("sections")
            return BookMeta(
                json.getInt("id"),
                json.getString("title"),
                json.getBoolean("has_images"),
                List(sections.length()) { index ->
                    val section = sections.getJSONObject(index)
                    val chapters = section.getJSONArray("chapters")
                    SectionMeta(
                        section.getInt("id"),
                        section.getString("title"),
                        List(chapters.length()) { chapters.getString(it) }
                    )
                }
            )
        }
    }
}
