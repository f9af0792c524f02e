/*
 * Shows a textbook's coursewares in swipeable tabs, one tab per grouping value. Creation starts a
 * refresh, and onRefresh fetches coursewares and progress records in parallel. When both arrive,
 * it replaces the coursewares list and the inherited stats list. setupPages then runs on the main
 * thread, turning them into a progress map and a fresh GroupingPagerAdapter whose pages open a
 * tapped courseware through openCourseware.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.StudentCoursewares
import com.ll100.leaf.client.TextbookStatByCoursewaresRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Schoolbook
import lib.common.layout.ContentLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView

@ContentLayout(R.layout.activity_study_grouping)
class TextbookByGroupingActivity : StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {

    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
    val dividerView: View by bindView(R.id.divider_view)

    var coursewares: ArrayList<Courseware> = arrayListOf()
    /**
     * Courseware id to its progress record, rebuilt from stats in each setupPages call and handed
     * to every page; if two records share an id, associateBy keeps the last.
     */
    var answerSheetMapping: Map<Long, CoursewareProgress> = hashMapOf()

    override fun onRefresh() {
        val sfs = fetchCoursewares()
        val fas = fetchAnswerSheets()
        // zip pairs one emission from each request, so both lists are replaced only once both
        // requests succeed; if either fails nothing is replaced and showError runs, and doFinally
        // stops the spinner in either case.
        Observable.zip(
            sfs,
            fas,
            BiFunction<ArrayList<Courseware>, ArrayList<CoursewareProgress>, Boolean> { coursewaresV3, answerSheets ->
                this.coursewares.clear()
                this.coursewares.addAll(coursewaresV3)

                stats.clear()
                stats.addAll(answerSheets)
        }).observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ setupPages() }, { showError(it) })
    }

    fun setupPages() {
        answerSheetMapping = stats.associateBy { it.coursewareId }

        // groupBy keeps keys in order of first appearance, so tab order follows the fetched order,
        // and a null grouping falls into the literal fallback group. Example: groupings A, null, A
        // give [(A, [c1, c3]), (fallback, [c2])], so there are two tabs.
        val gruopingCoursewares = coursewares.groupBy { it.grouping ?: "其它" }
                .toList()

        // With its default auto-refresh, setupWithViewPager listens for adapter changes, so the
        // tabs are rebuilt from getPageTitle when the adapter is assigned next.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.adapter = GroupingPagerAdapter(supportFragmentManager, schoolbook, textbook, gruopingCoursewares, coursewares, answerSheetMapping) {
            openCourseware(it)
        }
        viewPager.adapter?.notifyDataSetChanged()
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // post defers the first load until the view is attached, so the spinner shows before the
        // requests start.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    inner class GroupingPagerAdapter(fm: FragmentManager,
                                     private val schoolbook: Schoolbook,
                                     private val textbook: CoursewareCategory,
                                     private val groupedCoursewares: List<Pair<String, List<Courseware>>>,
                                     coursewares: ArrayList<Courseware>,
                                     private val answerSheetMapping: Map<Long, CoursewareProgress>,
                                     private val onItemClicked: (Courseware)->(Unit)
                                    ) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return groupedCoursewares.size
        }

        /**
         * Each page gets only its own group's coursewares but the full progress map.
         */
        override fun getItem(position: Int): Fragment {
            return TextbookByGroupingFragment.newInstance(schoolbook, textbook, groupedCoursewares[position].second, answerSheetMapping, onItemClicked)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return groupedCoursewares[position].first
        }
    }

    fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
        val req = StudentCoursewares()
        req.usePathCoursewares()
        req.setTextbookId(textbook.id)
        req.setLimit(400)

        return this.request<ArrayList<Courseware>>(req)
    }

    fun fetchAnswerSheets(): Observable<ArrayList<CoursewareProgress>> {
        val req = TextbookStatByCoursewaresRequest()
        req.setPath()
        req.setTextbook(textbook.id)

        return this.request<ArrayList<CoursewareProgress>>(req)
    }

}
