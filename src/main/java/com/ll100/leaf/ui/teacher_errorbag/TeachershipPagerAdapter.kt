/*
 * Shows one page per teachership. Each page is a ClazzStatisticFragment built from that
 * teachership's class, the whole semester list and the teachership's subject id, and each tab is
 * titled with the class's full name.
 */
package com.ll100.leaf.ui.teacher_errorbag

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.TeachershipInfo

class TeachershipPagerAdapter(
        fm: FragmentManager,
        private val teacherships: List<TeachershipInfo>,
        private val semesters: List<Exam>
) : FragmentPagerAdapter(fm) {
    override fun getCount(): Int {

        return teacherships.size
    }

    /**
     * A new fragment is built on each call. FragmentPagerAdapter calls this only when no fragment
     * is already tagged with the position's item id, which by default is the position itself.
     */
    override fun getItem(position: Int): Fragment {
        val c = teacherships[position]
        return ClazzStatisticFragment.newInstance(c.clazz, semesters, c.teachership.subjectId)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return teacherships[position].clazz.fullname
    }
}
