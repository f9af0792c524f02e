/*
 * Shows a subject's error-bag statistics as a list of per-semester cards, and opens the detail
 * screen for a tapped card. newInstance packs the subject, semesters and stats into the arguments.
 * onLoadData unpacks them and draws the list at once, with no request. A swipe refresh calls
 * loadStats, which fetches fresh stats and rebuilds the adapter through populateAdapter.
 */
package com.ll100.leaf.ui.student_errorbag

import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.StudentErrorbagStatsBySemester
import com.ll100.leaf.model.ErrorbagStatsBySemesters
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.student_taught.SpacingItemDecoration
import com.ll100.leaf.utils.ScreenUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor
import kotterknife.bindView

@ContentLayout(R.layout.fragment_student_errorbag_stastic)
class ErrorbagStatsFragment : BaseLeafFragment(), OnRefreshListener {
  val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
  val recycleView by bindView<RecyclerView>(R.id.error_bag_recycle)

  /**
   * Both are set in onLoadData, and reading either one earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var subject: Subject2
  lateinit var parent: SubjectTabsFragment

  var semesters: List<Exam> = ArrayList()
  /**
   * Starts as the argument list and is replaced on each successful refresh.
   */
  var stats: List<ErrorbagStatsBySemesters> = ArrayList()

  private fun populateAdapter() {
    val statsBySemester = stats.filter { it.semesterId != null }
    // find keeps only the first entry with a null semesterId if there are several.
    val statsByLocal = stats.find { it.semesterId == null }
    // Sorted by semester start date, newest first
    val statsSortedBySemester = statsBySemester.sortedWith { state1, state2 ->
      val state1Semester = semesters.find { it.id == state2.semesterId }!!
      val state2Semester = semesters.find { it.id == state1.semesterId }!!
      compareValues(state1Semester.beginAt, state2Semester.beginAt)
    }.toMutableList()
    // The entry without a semester goes to position 0, or an empty entry when there is none, so
    // the list always opens with that card.
    if (statsByLocal != null) {
      statsSortedBySemester.add(0, statsByLocal)
    } else {
      statsSortedBySemester.add(0, ErrorbagStatsBySemesters())
    }

    // A card tap starts StudentErrorbagActivity with the subject, the tapped entry and all
    // semesters as extras.
    val statsAdapter = StatsSemesterAdapter(statsSortedBySemester, semesters) { stats ->
      userBaseActivity.startActivity(userBaseActivity.intentFor<StudentErrorbagActivity>(
        "subject" to subject,
        "errorbagStatistic" to stats,
        "semesters" to semesters,
      ))
    }
    recycleView.adapter = statsAdapter
    recycleView.layoutManager = LinearLayoutManager(userBaseActivity)
    recycleView.adapter?.notifyDataSetChanged()
  }

  private fun loadStats() {
    userBaseActivity.request(StudentErrorbagStatsBySemester().apply {
      usePathErrorbagStats()
      addSubjectIds(listOf(subject))
    })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        swipeRefreshLayout.isRefreshing = false
        stats = it.filter { it.subjectId == subject.id }
        populateAdapter()
      }, {
        swipeRefreshLayout.isRefreshing = false
        userBaseActivity.showError(it)
      })
  }

  override fun onRefresh() {
    loadStats()
  }

  @Throws(AccountInvalidException::class)
  override fun onLoadData() {
    super.onLoadData()
    // Throws ClassCastException unless the parent fragment is a SubjectTabsFragment.
    parent = this.parentFragment as SubjectTabsFragment
    subject = arguments!!.getSerializable("subject") as Subject2
    semesters = arguments!!.getSerializable("semesters") as List<Exam>
    stats = arguments!!.getSerializable("stats") as List<ErrorbagStatsBySemesters>
    swipeRefreshLayout.setOnRefreshListener(this)
    recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // canScrollVertically(-1) is true once the list has left its top; swipe-to-refresh is then
        // disabled and the parent's divider is shown.
        val canScroll = recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.isEnabled = !canScroll
        parent.dividerView.isInvisible = !canScroll
      }
    })
    val spacingDecoration = SpacingItemDecoration(ScreenUtils.dpToPx(userBaseActivity, -25f))
    recycleView.addItemDecoration(spacingDecoration)
    populateAdapter()
  }

  companion object {
    fun newInstance(subject: Subject2, semesters: List<Exam>, stats: List<ErrorbagStatsBySemesters>) = ErrorbagStatsFragment().apply {
      // The keys must match those read in onLoadData, and bundleOf accepts the lists only if they
      // are Serializable, such as ArrayList.
      this.arguments = bundleOf("subject" to subject, "semesters" to semesters, "stats" to stats)
    }
  }
}
