package com.apps.hindi.economy.data

/**
 * One tab of the store with its books or apps.
 */
class CategoryData(var title: String = "", var pageData: MutableList<PagerData> = ArrayList())
