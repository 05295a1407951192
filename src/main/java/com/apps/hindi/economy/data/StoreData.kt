package com.apps.hindi.economy.data

import org.json.JSONObject

/**
 * The store: its categories in the order of the store JSON.
 */
class StoreData(val categories: List<CategoryData> = emptyList()) {

    /** Every book of every category, in store order. */
    val books: List<BookData>
        get() = categories.flatMap { it.pageData }.filterIsInstance<BookData>()

    companion object {
        /**
         * Reads the store JSON. A category's "books" become BookData and its "apps" AppData.
         */
        fun fromJSON(json: JSONObject): StoreData {
            val categories = json.getJSONArray("categories")
            return StoreData(List(categories.length()) { index ->
                val category = categories.getJSONObject(index)
                val pageData = ArrayList<PagerData>()
                category.optJSONArray("books")?.let { books ->
                    for (i in 0 until books.length()) pageData.add(BookData.fromJSON(books.getJSONObject(i)))
                }
                category.optJSONArray("apps")?.let { apps ->
                    for (i in 0 until apps.length()) pageData.add(AppData.fromJSON(apps.getJSONObject(i)))
                }
                CategoryData(category.getString("title"), pageData)
            })
        }
    }
}
