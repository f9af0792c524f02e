/*
 * Lets a teacher pick coursewares for one textbook, with the coursewares split into tabs by their
 * grouping value. The refresh gesture, and a first refresh posted from onSafeCreate, run
 * onRefresh. It fetches coursewares and the class's homeworks in parallel and stores both lists.
 * populatePages then builds a fresh pager adapter with one tab per group, ordered by grade.
 * choseCoursewares, inherited from the base activity, is passed to every page and sent back as the
 * result when the user presses back.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.TeacherCoursewares
import com.ll100.leaf.client.TeacherHomeworkList
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Unit2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_teacher_workathon_textbook_grouping_list)
class PublishTextbookGroupingActivity : TextbookChooseActivity(), SwipeRefreshLayout.OnRefreshListener {
  /**
   * Assigned only inside the zip callback of onRefresh, so reading either list before the first
   * successful refresh throws UninitializedPropertyAccessException.
   */
  lateinit var coursewares: List<Courseware>
  lateinit var homeworks: List<CoursewareDetail>
  private var filterUnit: Unit2? = null
  private var examMode: Boolean = false
  /**
   * Incremented by each new GroupPagerAdapter, so every refresh gets a distinct generation for its
   * item ids.
   */
  private var pageGeneration = 0L

  override fun onRefresh() {
    // zip emits only after both requests succeed; the combined "" is discarded because the lambda
    // exists just to store both lists; an error from either request reaches the second consumer,
    // which stops the spinner and shows the error.
    Observable.zip(fetchCoursewares(), fetchHomeworks(),
        BiFunction<ArrayList<Courseware>, ArrayList<CoursewareDetail>, String> { o1, o2 ->
          coursewares = o1
          homeworks = o2
          return@BiFunction ""
        }
    )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer { populatePages() }, Consumer {
          swipeRefreshLayout.isRefreshing = false
          showError(it)
        })
  }

  /**
   * Ranks (grouping, coursewares) pairs by where the grouping name sits in Grade.order(); a name
   * missing from that list ranks as 999, for example "其它", so it sorts behind the listed grades.
   */
  class GroupOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
      val l1 = o1!! as Pair<String, List<Courseware>>
      var index1 = Grade.order().indexOf(l1.first)
      if (index1 == -1) {
        index1 = 999
      }
      val l2 = o2!! as Pair<String, List<Courseware>>
      var index2 = Grade.order().indexOf(l2.first)
      if (index2 == -1) {
        index2 = 999
      }
      return index1.compareTo(index2)
    }
  }

  inner class GroupPagerAdapter(fm: FragmentManager, private val schoolbook: Schoolbook,
      private val textbook: CoursewareCategory, private val homeworks: List<CoursewareDetail>,
      private val choseCoursewares: ArrayList<CoursewareRef>,
      private val groupedCoursewares: List<Pair<String, List<Courseware>>>) :
      FragmentPagerAdapter(fm) {
    /**
     * Taking a new generation here ties every item id to this adapter instance.
     */
    private val generation = ++pageGeneration

    override fun getItemId(position: Int): Long {
      // Puts the generation in the high 32 bits and the position in the low bits, for example
      // generation 2 and position 3 give 8589934595. FragmentPagerAdapter tags and reuses
      // fragments by item id, so after a refresh it builds new pages instead of reusing the
      // previous adapter's fragments.
      return (generation shl 32) or position.toLong()
    }

    override fun getPageTitle(position: Int): CharSequence? {
      return groupedCoursewares[position].first
    }

    override fun getItem(position: Int): Fragment {
      return PublishUnitFragment2.newInstance(schoolbook, textbook, homeworks, choseCoursewares,
          groupedCoursewares[position].second, isExamMode())
    }

    override fun getCount(): Int {
      return groupedCoursewares.size
    }
  }

  fun populatePages() {
    swipeRefreshLayout.isRefreshing = false
    val assignedCoursewares = choseCoursewares.map { it.courseware }
    // A null grouping falls into "其它". groupBy keeps first-appearance order, and sortedWith is
    // stable, so groups that share a rank keep that order.
    val groups = coursewares.groupBy { it.grouping ?: "其它" }
    val orderedList = groups.toList().sortedWith(GroupOrderComparator())

    recycleContainerView.visibility = View.GONE
    containerLayout.visibility = View.VISIBLE

    // Links the tabs to the pager before the adapter is set; the titles come from getPageTitle.
    tabLayout.setupWithViewPager(viewPager)
    viewPager.adapter = GroupPagerAdapter(supportFragmentManager, schoolbook, textbook, homeworks, choseCoursewares, orderedList)
    viewPager.adapter?.notifyDataSetChanged()
  }

  fun isExamMode(): Boolean {
    return examMode
  }

  fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
    val t = TeacherCoursewares()
    t.usePathCoursewares()
    t.setFilter(filter)
    t.addTagList(filterUnit?.tagList)
    t.setTextbookId(textbook.id)
    if (examMode) {
      t.setType("TestPaper")
    }
    t.setLimit(400)
    return request(t)
  }

  fun fetchHomeworks(): Observable<ArrayList<CoursewareDetail>> {
    val t = TeacherHomeworkList()
    t.resolvePath()
    t.setFilter(filter)
    t.setClazzId(clazz.id)
    t.setTagList(filterUnit?.tagList)
    t.setTextbookId(textbook.id)
    t.setLimit(400)
    return request(t)
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    setToolbarTitle("选择课件")
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    filterUnit = intent.getSerializableExtra("filterUnit") as? Unit2
    examMode = intent.getBooleanExtra("isExamMode", false)

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so the spinner and the first load start once the layout is attached.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
    showEstimateTime(choseCoursewares)
  }

  override fun onBackPressed() {
    val intent = Intent()
    // Returns the current selection to the caller on every back press, including when nothing
    // changed.
    intent.putExtra("choseCoursewares", choseCoursewares)
    setResult(PublishCoursewareContainerActivity.choseResultCode, intent)
    super.onBackPressed()
  }
}
