package com.apps.hindi.economy.data

/**
 * One entry of a store category: a book or an app.
 */
open class PagerData(var title: String = "", var desc: String = "")
