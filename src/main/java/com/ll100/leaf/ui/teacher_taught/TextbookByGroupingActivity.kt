/*
 * Shows a teacher the coursewares of one textbook split into tabs by grouping, together with the
 * homeworks already published for each courseware. A refresh runs once after creation and again on
 * each swipe. It loads coursewares and homeworks in parallel, copies them into the activity's
 * lists, and then, on the main thread, rebuilds the header counts, the grouping buckets and a new
 * pager adapter. Each adapter takes a new generation number from pagerGeneration and folds it into
 * its item ids, so fragments from an earlier refresh are not reused. currentPosition keeps the
 * selected tab across rebuilds.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.TeacherCoursewares
import com.ll100.leaf.client.TeacherHomeworkList
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Schoolbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_teacher_study_grouping)
class TextbookByGroupingActivity : StudyTextbookActivity(),
  SwipeRefreshLayout.OnRefreshListener {
  val viewPager: ViewPager by bindView(R.id.text_viewpager)
  val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
  val dividerView : View by bindView(R.id.divider_view)
  var coursewares = ArrayList<Courseware>()
  /**
   * This is written by the page listener and reapplied after each adapter rebuild.
   */
  var currentPosition: Int = 0
  /**
   * The counter is shared with GroupingPagerAdapter and is incremented once for each adapter
   * constructed.
   */
  var pagerGeneration: Long = 0
  var publishedHomeworks = ArrayList<CoursewareDetail>()

  override fun onSafeCreate(savedState: Bundle?) {
    super.onSafeCreate(savedState)

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    swipeRefreshLayout.setOnRefreshListener(this)

    // Setting isRefreshing does not trigger the listener, so onRefresh is called explicitly here
    // for the first load.
    swipeRefreshLayout.post(object: Runnable {
      override fun run() {
        swipeRefreshLayout.isRefreshing = true
        onRefresh()
      }
    })
  }

  override fun onRefresh() {
    // The combiner copies contents into the existing lists rather than replacing them. Its
    // Boolean, which comes from the last addAll, is ignored. On error, both lists keep their
    // previous contents.
    Observable.zip(this.requestCoursewares(), this.requestPublishedHomeworks(),
      BiFunction<List<Courseware>, List<CoursewareDetail>, Boolean> { coursewares, homeworks ->
        this.coursewares.clear()
        this.coursewares.addAll(coursewares)

        this.publishedHomeworks.clear()
        this.publishedHomeworks.addAll(homeworks)
      })
      .observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate {
        // doAfterTerminate runs after the success or error consumer, so the spinner stops only
        // once the tabs are rebuilt or the error is shown.
        swipeRefreshLayout.isRefreshing = false
      }
      .subscribe(
        Consumer {
          showGroupedCoursewares()
        },
        Consumer { error ->
          showError(error)
        })
  }

  fun requestCoursewares(): Observable<ArrayList<Courseware>> {
    val req = TeacherCoursewares()
    req.usePathCoursewares()

    req.setTextbookId(textbook.id)
    req.setLimit(400)

    return request(req)
  }

  fun requestPublishedHomeworks(): Observable<ArrayList<CoursewareDetail>> {
    val req = TeacherHomeworkList()
    req.resolvePath()

    // Homeworks are scoped to the current class and textbook, with at most 400 returned.
    req.setClazzId(clazz.id)
    req.setTextbookId(textbook.id)
    req.setLimit(400)

    return request(req)
  }

  fun showGroupedCoursewares() {

    // Only homeworks whose courseware is in the loaded list are kept
    val publishedCoursewareIds = this.coursewares.map { it.id }
    // Homeworks pointing at coursewares outside the loaded list are dropped, so every key in the
    // mapping names a loaded courseware.
    val validPublishedHomeworks = this.publishedHomeworks.filter { it.coursewareId in publishedCoursewareIds }

    val publisedHomeworksMapping = LinkedHashMap<Long, MutableList<CoursewareDetail>>()
    for (homework in validPublishedHomeworks) {
      val key = homework.coursewareId
      var bucket = publisedHomeworksMapping[key]
      if (bucket == null) {
        bucket = ArrayList()
        publisedHomeworksMapping[key] = bucket
      }

      bucket.add(homework)
    }

    // The finished count is the number of distinct coursewares that have at least one homework.
    // For example, homeworks on coursewares 5, 5 and 9 give 2.
    textbookHeaderView.showFinishedCount(publisedHomeworksMapping.size)
    textbookHeaderView.showTotalCount(coursewares.size)

    // One tab per grouping; coursewares without a grouping fall under a shared fallback tab
    val coursewaresMapping = LinkedHashMap<String, MutableList<Courseware>>()

    for (courseware in coursewares) {
      // A courseware with a null grouping falls under the fallback key. Tabs keep the order in
      // which each grouping first appears; for example, groupings A, null, A, B give the tabs A,
      // fallback, B.
      val key = courseware.grouping ?: "其它"
      var bucket = coursewaresMapping[key]
      if (bucket == null) {
        bucket = ArrayList()
        coursewaresMapping[key] = bucket
      }

      bucket.add(courseware)
    }
    // Tabs are stored as a list of pairs so a tab position can index them directly.
    val groupedCoursewares = coursewaresMapping.toList()

    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(p0: Int) {

      }

      override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

      }

      override fun onPageSelected(position: Int) {
        currentPosition = position
      }
    })

    // With the default auto-refresh, TabLayout follows adapter changes, so the tabs fill in once
    // the adapter is assigned below.
    tabLayout.setupWithViewPager(viewPager)

    // A new adapter is built on every refresh. The click callback falls back to an empty list for
    // coursewares that have no homework.
    viewPager.adapter = GroupingPagerAdapter(supportFragmentManager, schoolbook, textbook, groupedCoursewares, coursewares, publisedHomeworksMapping) { courseware ->
      val homeworks = publisedHomeworksMapping[courseware.id] ?: ArrayList()
      this@TextbookByGroupingActivity.openCourseware(this.textbook, courseware, schoolbook, homeworks)
    }

    (viewPager.adapter as GroupingPagerAdapter?)?.notifyDataSetChanged()
    viewPager.currentItem = currentPosition
  }

  /**
   * The class is inner so it can read and advance the activity's pagerGeneration.
   */
  inner class GroupingPagerAdapter(fm: FragmentManager,
                                   private val schoolbook: Schoolbook,
                                   private val textbook: CoursewareCategory,
                                   private val groupedCoursewares: List<Pair<String, List<Courseware>>>,
                                   private val coursewares: ArrayList<Courseware>,
                                   private val homeworkMapping: Map<Long, List<CoursewareDetail>>,
                                   private val onItemClicked: (Courseware) -> Unit
  ): FragmentPagerAdapter(fm) {
    /**
     * Captured once at construction, so all item ids from one adapter share the same generation.
     */
    private val generation = pagerGeneration++

    override fun getItemId(position: Int): Long {
      // For example, generation 2 and position 3 give (2 shl 32) or 3 = 8589934595.
      // FragmentPagerAdapter tags fragments by item id, so a new generation yields new tags and
      // getItem builds fresh fragments.
      return (generation shl 32) or position.toLong()
    }

    override fun getPageTitle(position: Int): CharSequence? {
      return groupedCoursewares[position].first.toString()
    }

    override fun getItem(position: Int): Fragment {

      val coursewares = groupedCoursewares[position].second
      val filterIds: List<Long> = coursewares.map { it.id }
      // Filtering the full list keeps the group's members in the order of the full list.
      val coursewaresShow = this.coursewares.filter { filterIds.contains(it.id) }

      return GroupingCoursewareFragment.newInstance(
        this.schoolbook, this.textbook, coursewaresShow, this.homeworkMapping, this.onItemClicked
      )
    }

    /**
     * There is one page per grouping key, and none when no coursewares were loaded.
     */
    override fun getCount(): Int {
      return groupedCoursewares.size
    }
  }
}
