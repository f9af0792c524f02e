/*
 * Shows a teacher the coursewares of one textbook, grouped by unit module into pager tabs, with
 * pull-to-refresh. onSafeCreate starts the first refresh. loadData fetches unit modules first,
 * then fetches coursewares and published homeworks in parallel, and stores all three in fields
 * before bindPages runs on the main thread. bindPages matches coursewares to units by shared tags
 * and gives the modules that have matches to UnitPagerAdapter, which builds one fragment per
 * module. currentPage keeps the selected tab across refreshes.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.TeacherCoursewares
import com.ll100.leaf.client.TeacherHomeworkList
import com.ll100.leaf.client.TeacherSchoolbookUnitModulesRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Textbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import lib.common.layout.ContentLayout
import kotterknife.bindView

@ContentLayout(R.layout.activity_teacher_study_unit)
class TextbookByUnitActivity : StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {

    val viewPager by bindView<ViewPager>(R.id.text_viewpager)
    val tabLayout by bindView<TabLayout>(R.id.text_tab_layout)
    val dividerView by bindView<View>(R.id.divider_view)

    var unitModules: ArrayList<Textbook> = arrayListOf()
    var coursewares: ArrayList<Courseware> = arrayListOf()
    var publishedHomeworks: ArrayList<CoursewareDetail> = arrayListOf()
    var currentPage: Int = 0

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the layout is attached before showing the spinner and starting the
        // first load through the same path a pull gesture uses.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        loadData()
    }

    private fun loadData() {
        // The module list is assigned before the zip runs, and zip emits only after both lists
        // arrive, so bindPages sees all three fields filled; the "OK" string only signals
        // completion.
        requestUnitModules.flatMap {
            unitModules = it

            Observable.zip(
                requestCoursewares,
                requestPublishedHomeworks,
                BiFunction { coursewares: ArrayList<Courseware>, publishedHomeworks: ArrayList<CoursewareDetail> ->
                    this.coursewares = coursewares
                    this.publishedHomeworks = publishedHomeworks
                    return@BiFunction "OK"
                }
            )
        }
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate(Action {
            swipeRefreshLayout.isRefreshing = false
        })
        .subscribe(Consumer {
            bindPages()
        }, Consumer {
            showError(it)
        })
    }

    fun bindPages() {
        // Keeps only homeworks whose courseware is loaded, grouped by courseware id. The finished
        // count is the number of distinct coursewares with a homework: homeworks for coursewares
        // 5, 5 and 7 give 2.
        val homeworkMapping = publishedHomeworks.filter { coursewares.map { it.id }.contains(it.coursewareId) }.groupBy({ it.coursewareId }, { it })
        textbookHeaderView.showFinishedCount(homeworkMapping.size)
        textbookHeaderView.showTotalCount(coursewares.size)

        // Keyed by unit id and filled across all modules during the filter below.
        val coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()

        // Each unit collects the coursewares sharing one of its tags; modules without any match are hidden
        val displayUnitModules = unitModules.filter { unitModule ->
            var isDiplay = false
            // Maps each tag to the ids of this module's units that carry it. Units 1 [a,b] and 2
            // [b] give a→[1] and b→[1,2].
            val unitIdsByTag = unitModule.units.flatMap { unit ->
                unit.tagList.map { Pair(it, unit.id) }
            }.groupBy({ it.first }, { it.second })

            // A courseware is added once for each matching tag and unit pair. With the map above,
            // a courseware tagged b goes into units 1 and 2, and one tagged both a and b appears
            // twice under unit 1. A module whose units match no courseware is filtered out.
            coursewares.forEach { courseware ->
                courseware.tagList.forEach { tag ->
                    unitIdsByTag[tag]?.forEach { unitId ->
                        coursewaresMapping.put(unitId, coursewaresMapping[unitId] ?: arrayListOf())
                        coursewaresMapping[unitId]!!.add(courseware)
                        isDiplay = true
                    }
                }
            }

            return@filter isDiplay
        }

        // Records the selected tab so the assignment after the adapter swap can restore it when
        // the data is refreshed.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            override fun onPageSelected(position: Int) {
                currentPage = position
            }

        })
        tabLayout.setupWithViewPager(viewPager)

        // A fresh adapter is built on each refresh from the newly computed mappings.
        viewPager.adapter = UnitPagerAdapter(supportFragmentManager, displayUnitModules, coursewaresMapping, homeworkMapping)
        (viewPager.adapter as UnitPagerAdapter?)?.notifyDataSetChanged()
        viewPager.currentItem = currentPage
    }

    val requestUnitModules: Observable<ArrayList<Textbook>>
        get() {
            val req = TeacherSchoolbookUnitModulesRequest().apply {
                setEndpoint()
                putSchoolbook(schoolbook.id)
            }

            return request(req)
        }

    val requestCoursewares: Observable<ArrayList<Courseware>>
        get() {
            val req = TeacherCoursewares().apply {
                // Shares its limit of 400 with the homework request.
                usePathCoursewares()
                setTextbookId(textbook.id)
                setLimit(400)
            }

            return request(req)
        }

    /**
     * Scoped to the current class as well as the textbook.
     */
    val requestPublishedHomeworks: Observable<ArrayList<CoursewareDetail>> get() {
        val req = TeacherHomeworkList().apply {
            resolvePath()
            setClazzId(clazz.id)
            setTextbookId(textbook.id)
            setLimit(400)
        }

        return request(req)
    }

    /**
     * Holds one page per displayed unit module; its titles feed the tabs through
     * setupWithViewPager.
     */
    internal inner class UnitPagerAdapter(fm: FragmentManager, private val unitModules: List<Textbook>, coursewaresMapping: Map<Long, ArrayList<Courseware>>, homeworkMapping: Map<Long, List<CoursewareDetail>>) : FragmentStatePagerAdapter(fm) {

        private val coursewaresMapping = coursewaresMapping
        val homeworkMapping = homeworkMapping

        override fun getCount(): Int {
            return unitModules.size
        }

        override fun getItem(position: Int): Fragment {
            val unitModule = unitModules[position]
            val unitIds = unitModule.units.map { it.id }
            // Each page receives only its own units' coursewares, but the full homework mapping.
            val unitCoursewaresMapping = coursewaresMapping.filterKeys { unitIds.contains(it) }
            return TextbookUnitFragment.newInstance(unitModule, unitCoursewaresMapping, homeworkMapping) {
                // A courseware with no published homework opens with an empty list instead of
                // null.
                val homeworks = homeworkMapping[it.id] ?: arrayListOf()
                openCourseware(textbook, it, schoolbook, homeworks)
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return unitModules[position].name
        }
    }
}
