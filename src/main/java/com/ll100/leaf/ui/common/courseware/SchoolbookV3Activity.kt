/*
 * Hosts a two-tab pager for choosing a schoolbook. The activity reads subjectId and an optional
 * current Schoolbook from the intent extras. The adapter passes both values to the search fragment
 * on tab 0 and the others fragment on tab 1. setupWithViewPager takes the tab titles from the
 * adapter, and the starting tab depends on the passed schoolbook.
 */
package com.ll100.leaf.ui.common.courseware

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Schoolbook
import lib.common.layout.ContentLayout
import kotterknife.bindView

@ContentLayout(R.layout.activity_schoolbook_select)
class SchoolbookV3Activity : AuthenticatedActivity() {

  /**
   * Both fields are assigned in onSafeCreate before the adapter is attached, because the adapter
   * reads them each time it builds a page.
   */
  var schoolbook: Schoolbook? = null
    private set
  var subjectId: Long = 0
    private set

  val tabLayout: TabLayout by bindView(R.id.teacher_homework_tab_layout)
  val viewPager: ViewPager by bindView(R.id.teacher_homework_publish_view_pager)

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    // A missing subjectId key yields 0.
    subjectId = intent.extras!!.getLong("subjectId", 0)
    // Throws if the extras are missing; an absent "schoolbook" leaves it null for the
    // check below.
    schoolbook = (intent.extras!!.getSerializable("schoolbook")) as Schoolbook?

    viewPager.adapter = SchoolbookPagerAdapter(supportFragmentManager)
    tabLayout.setupWithViewPager(viewPager)
    // A schoolbook with editionSchooling true opens on the search tab. A null schoolbook, or one
    // without that flag, opens on the others tab.
    if (schoolbook != null && schoolbook!!.editionSchooling) {
      viewPager.currentItem = 0
    } else {
      viewPager.currentItem = 1
    }
  }

  inner class SchoolbookPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
      return if (position == 0) SchoolbookSearchFragment.newInstance(subjectId, schoolbook) else SchoolbookOthersFragment.newInstance(subjectId, schoolbook)
    }

    override fun getCount(): Int {
      return 2
    }

    override fun getPageTitle(position: Int): CharSequence {
      return if (position == 0) "搜索" else "其他"
    }
  }
}
