/*
 * Shows a tabbed pager of three fragments built for one Schoolbook. The book first comes from the
 * launching intent and can later be swapped through a menu action that opens SchoolbookV3Activity
 * for a result. bindSchoolbook stores the chosen book in the schoolbook field before it creates a
 * pager adapter, because the inner SchoolbookPagerAdapter reads that field when it builds its
 * fragments.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_cart_add)
class CartAddListActivity : AuthenticatedActivity() {
    val tabLayout by bindView<TabLayout>(R.id.teacher_cart_tab_layout)
    val viewPager by bindView<ViewPager>(R.id.teacher_cart_viewpager)

    lateinit var schoolbook: Schoolbook
    lateinit var pagerAdapter: SchoolbookPagerAdapter

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        // The launching intent must carry a Serializable Schoolbook under "schoolbook"; otherwise
        // this cast throws.
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        setToolbarTitle(schoolbook.fullname)
        setMenuAction("切换教材") {
            // The current book and its subjectId are passed along. Any RESULT_OK coming back is
            // treated as a new book selection in onActivityResult.
            startActivityForResult(intentFor<SchoolbookV3Activity>(
                "schoolbook" to schoolbook, "subjectId" to schoolbook.subjectId), 0)
        }
        bindSchoolbook(schoolbook)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The result intent is expected to carry the chosen book under the same "schoolbook"
            // key.
            val schoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
            bindSchoolbook(schoolbook)
        }
    }

    private fun bindSchoolbook(schoolbook: Schoolbook) {
        // This must run before the adapter is created, since the adapter's fragments are built
        // from this field.
        this.schoolbook = schoolbook
        setToolbarTitle(schoolbook.fullname)

        // The pager is built on first bind; later changes rebuild the pages so every tab gets the
        // new schoolbook.
        if (viewPager.adapter == null) {
            this.pagerAdapter = SchoolbookPagerAdapter(supportFragmentManager)

            viewPager.adapter = this.pagerAdapter
            tabLayout.setupWithViewPager(viewPager)
        } else {
            // The selected tab index is remembered so the rebuilt pager opens on the same tab;
            // passing false skips the scroll animation.
            val current = viewPager.currentItem
            this.pagerAdapter = SchoolbookPagerAdapter(supportFragmentManager)
            viewPager.adapter = this.pagerAdapter
            viewPager.setCurrentItem(current, false)
        }
    }

    inner class SchoolbookPagerAdapter(fm: androidx.fragment.app.FragmentManager) : androidx.fragment.app.FragmentStatePagerAdapter(fm) {
        private val titles = listOf("按知识点", "按单元", "按辅导书")
        /**
         * The fragments are created once per adapter, using the schoolbook held at construction
         * time. titles and fragments share indices, so the two lists must stay the same length.
         */
        private var fragments = listOf(
            CartFromKnowledgeFragment.newInstance(schoolbook),
            CartFromUnitFragment.newInstance(schoolbook),
            CartFromTextbookFragment.newInstance(schoolbook)
        )

        override fun getCount(): Int = fragments.size

        override fun getItem(i: Int): Fragment = fragments[i]

        override fun getPageTitle(i: Int): CharSequence? {
            return titles[i]
        }
    }
}
