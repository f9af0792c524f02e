/*
 * Supplies a two-page pager where page 0 lists uncompleted upload items and page 1 lists completed
 * ones, each in a new UploadFragment.
 */
package com.ll100.leaf.ui.common.testable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TestablePagerAdapter(
    fm: FragmentManager,
    private val uncompletedItems: List<UploadItem>,
    private val completedItems: List<UploadItem>
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Any position other than 0 shows the completed list.
        return if (position == 0) {
            return UploadFragment.newInstance(uncompletedItems)
        } else {
            UploadFragment.newInstance(completedItems)
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Titles follow the same split by position as getItem.
        return if (position == 0) {
            "未处理"
        } else {
            "已上传"
        }
    }
}
