package com.apps.hindi.economy.data

import org.json.JSONObject

/**
 * An app of the store; id is its package name.
 */
class AppData(val id: String, title: String, desc: String) : PagerData(title, desc) {

    companion object {
        /**
         * Reads one entry of a category's "apps" array.
         */
        fun fromJSON(json: JSONObject) =
            AppData(json.getString("id"), json.getString("title"), json.getString("desc"))
    }
}
