/*
 * Feeds an ExpandableListView from BookMeta: sections are the groups, their chapter titles are the
 * children, and positions double as ids. Rows are inflated from two layouts and reused when
 * recycled. sectionId and chapterId are public, 1-based vars, and the highlight is decided each
 * time a child row is bound, so changing them affects rows bound afterwards.
 */
package com.apps.hindi.economy.view

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.apps.hindi.economy.R
import com.apps.hindi.economy.data.BookMeta

/**
 * The reader's drawer: one group per section, one child per chapter title. The chapter at the
 * 1-based sectionId/chapterId is shown bold in the accent colour.
 */
class NavMenuAdapter(private val activity: Activity, private val bookMeta: BookMeta,
                     var sectionId: Int, var chapterId: Int) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = bookMeta.sections.size

    override fun getChildrenCount(groupPosition: Int): Int = bookMeta.sections[groupPosition].chapters.size

    override fun getGroup(groupPosition: Int): Any = bookMeta.sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any =
        bookMeta.sections[groupPosition].chapters[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    /**
     * The ids are only positions, so they are not declared stable across data changes.
     */
    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.nav_menu_section, parent, false)
        view.findViewById<TextView>(R.id.nav_menu_section_title).text = bookMeta.sections[groupPosition].title
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                              convertView: View?, parent: ViewGroup?): View {
        // A new row keeps its layout's text colours in its tag, to restore them when recycled.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.nav_menu_chapter, parent, false).also {
            it.tag = it.findViewById<TextView>(R.id.nav_menu_chapter_title).textColors
        }
        val title = view.findViewById<TextView>(R.id.nav_menu_chapter_title)
        title.text = bookMeta.sections[groupPosition].chapters[childPosition]

        // Positions are 0-based and the ids are 1-based, so section 2, chapter 3 matches
        // groupPosition 1, childPosition 2.
        if (groupPosition + 1 == sectionId && childPosition + 1 == chapterId) {
            title.setTypeface(null, Typeface.BOLD)
            title.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
        } else {
            // Both typeface and colour are reset because a recycled row may still carry the bold
            // accent style of the current chapter.
            title.setTypeface(null, Typeface.NORMAL)
            title.setTextColor(view.tag as ColorStateList)
        }
        return view
    }
}
