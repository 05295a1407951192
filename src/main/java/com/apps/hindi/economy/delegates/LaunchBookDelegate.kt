/*
 * Callback for a book tap, passing its category and list position.
 */
package com.apps.hindi.economy.delegates

import com.apps.hindi.economy.data.CategoryData

interface LaunchBookDelegate {
    fun bookClicked(category: CategoryData, position: Int)
}
