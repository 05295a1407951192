/*
 * Base address that book cover and zip download paths are appended to.
 */
package com.apps.hindi.economy

object AppConstants {
    const val ContentURL: String = "https://cdn.example/"
}
