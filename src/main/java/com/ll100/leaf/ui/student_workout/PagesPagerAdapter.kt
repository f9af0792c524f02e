/*
 * Turns an ordered map of keys to titles into pager pages: each key builds one list fragment,
 * created up front, and its value becomes that page's title.
 */
package com.ll100.leaf.ui.student_workout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class PagesPagerAdapter(fm: FragmentManager, private val pages: LinkedHashMap<String, String>) :
        FragmentPagerAdapter(fm) {

    val fragments: List<HomeworkListFragment> = pages.entries.map {
        HomeworkListFragment.newInstance(it.key)
    }

    override fun getCount(): Int = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]

    /**
     * The map's insertion order keeps each title at the same position as its fragment.
     */
    override fun getPageTitle(position: Int): CharSequence = pages.entries.toList()[position].value
}
