/*
 * Launches the store with the CDN up and prints the toolbar title, the tab titles and the first
 * tab's texts, then saves a screenshot under target. It asserts the three tabs, book 9009 on the
 * shelf and the two book titles.
 */
package com.apps.hindi.economy

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Starts the app as a user does and prints what the store shows; README's start command runs it. */
class StartAppTest : AppTest() {

    @Test
    fun storeShowsTabsAndBooks() {
        cdnUp()
        val activity = launch().get()
        waitFor { true }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val tabTitles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        // The first fragment in the manager is taken as the first tab.
        val firstTab = activity.supportFragmentManager.fragments.first().requireView()
            .findViewById<RecyclerView>(R.id.fragment_category_home_list)
        println("Toolbar: " + activity.findViewById<Toolbar>(R.id.book_launch_toolbar).title)
        println("Tabs: " + tabTitles.joinToString(" | "))
        println("First tab: " + texts(firstTab).joinToString(" | "))
        screenshot(activity, "screen-launch")
        println("Screen: target/screen-launch.png")
        assertEquals(listOf("पुस्तकें", "ऐप्स", "Our Games"), tabTitles)
        assertTrue(app.shelfBookIds.contains(9009))
        assertTrue(texts(firstTab).containsAll(listOf("अर्थशास्त्र का परिचय", "बैंकिंग की बुनियादी बातें")))
    }
}
