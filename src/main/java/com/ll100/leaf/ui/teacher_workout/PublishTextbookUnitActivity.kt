/*
 * Lets a teacher pick coursewares for a textbook, either inside one unit or across all unit
 * modules. onRefresh runs loadCoursewareData, which fetches coursewares and homeworks in parallel
 * and stores both before populatePages runs. With a filterUnit extra, the coursewares show in a
 * recycler for that unit. That recycler can add a section for chosen coursewares of this textbook
 * that the fetch did not return. Without it, coursewares are matched to units through shared tags,
 * and each unit module with any match becomes a tab in the pager. The selection in
 * choseCoursewares is returned on back.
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
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_publish_unit)
class PublishTextbookUnitActivity : TextbookChooseActivity(), SwipeRefreshLayout.OnRefreshListener, PublishCallback {
  lateinit var coursewares: List<Courseware>
  lateinit var homeworks: List<CoursewareDetail>
  /**
   * Filled from the "unitModules" extra; it stays empty if the extra is missing, and then the
   * pager branch shows no tabs.
   */
  private var unitModules: List<Textbook> = ArrayList()
  private var filterUnit: Unit2? = null
  private var examMode: Boolean = false
  /**
   * Bumped by each UnitPagerAdapter so that each refresh yields item ids different from the
   * previous adapter's.
   */
  private var pagerGeneration: Long = 0L

  override fun onRefresh() {
    loadCoursewareData()
  }

  inner class UnitPagerAdapter(fm: FragmentManager,
      private val schoolbook: Schoolbook,
      private val textbook: CoursewareCategory,
      private val homeworks: List<CoursewareDetail>,
      private val choseCoursewares: ArrayList<CoursewareRef>,
      private val displayUnitModules: List<Textbook>,
      private val coursewaresMapping: Map<Long, ArrayList<Courseware>>
  ) : FragmentPagerAdapter(fm) {
    private val generation: Long = ++pagerGeneration

    override fun getItemId(position: Int): Long {
      // The generation sits above bit 32, and a non-negative position fits below it, so adding
      // gives the same id as a bitwise or. A new adapter therefore never finds the old fragments
      // by their tag.
      return (generation shl 32) + position
    }

    override fun getPageTitle(position: Int): CharSequence? {
      return displayUnitModules[position].name
    }

    override fun getItem(position: Int): Fragment {
      val unitModule = displayUnitModules[position]
      return PublishUnitFragment.forInstance(unitModule, schoolbook, textbook, homeworks, choseCoursewares, coursewaresMapping, isExamMode())
    }

    override fun getCount(): Int {
      return displayUnitModules.size
    }
  }

  fun populatePages() {
    swipeRefreshLayout.isRefreshing = false
    val assignedCoursewares = choseCoursewares.map { it.courseware }

    // Keeps chosen refs that belong to this textbook but whose courseware id is absent from the
    // fetched list. These are selections made in other units, which would otherwise be invisible
    // here.
    val otherCoursewares = choseCoursewares.filter { courseware ->
      (courseware.textbookId != null && courseware.textbookId == textbook.id) &&
          (coursewares.find { courseware.courseware.id == it.id } == null)
    }.map { it.courseware }

    // filterUnit is only set from the intent in onSafeCreate, so it cannot become null between the
    // check and the !! uses below.
    if (filterUnit != null) {
      val units = arrayListOf(filterUnit!!)
      if (otherCoursewares.isNotEmpty()) {
        // A unit built only from a title, shown as an extra section holding otherCoursewares.
        units.add(Unit2("已选择的其它单元课件"))
      }
      val coursewareMapping = mutableMapOf(filterUnit!!.id to coursewares)

      recycleContainerView.visibility = View.VISIBLE
      containerLayout.visibility = View.GONE

      recycler.adapter = UnitAdapter(this, units, schoolbook, textbook,
          coursewareMapping, otherCoursewares.distinct(), homeworks, choseCoursewares, isExamMode(), this) {
        choseCoursewares = it
        showEstimateTime(choseCoursewares)
      }
    } else {
      recycleContainerView.visibility = View.GONE
      containerLayout.visibility = View.VISIBLE
      tabLayout.setupWithViewPager(viewPager)

      //单元课件的对应map
      val unitCourseMap: HashMap<Long, ArrayList<Courseware>> = HashMap()
      val moduleList = ArrayList<Textbook>()
      unitModules.forEach {
        // Maps each tag to the ids of the units that carry it. For example, unit A with tags [t1,
        // t2] and unit B with [t2] give {t1: [A], t2: [A, B]}.
        val tagToUnitId = it.units.flatMap { unit -> unit.tagList.map { tag -> Pair(tag, unit.id) } }.groupBy { it.first }.mapValues { it.value.map { it.second } }
        var isSubCourse = false
        // A courseware is added once per matching (tag, unit) pair, so a tag shared by units A and
        // B puts it in both lists.
        coursewares.forEach { courseware ->
          courseware.tagList.forEach { tag ->
            tagToUnitId[tag]?.forEach {
              if (unitCourseMap[it] == null) {
                unitCourseMap[it] = ArrayList()
              }
              unitCourseMap[it]!!.add(courseware)
              //当前课本该课件有显示
              isSubCourse = true
            }
          }
        }
        // Modules with no matched courseware get no tab.
        if (isSubCourse) {
          moduleList.add(it)
        }
      }

      // unitCourseMap is keyed by unit id across all modules; each page picks its own units' lists
      // out of it.
      viewPager.adapter = UnitPagerAdapter(supportFragmentManager, schoolbook, textbook, homeworks, choseCoursewares, moduleList, unitCourseMap)
      viewPager.adapter?.notifyDataSetChanged()
    }
  }

  fun isExamMode(): Boolean {
    return examMode
  }

  fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
    val t = TeacherCoursewares()
    t.usePathCoursewares()
    // Unlike the grouping screen, this request is also limited to the current schoolbook.
    t.setTextbookSchoolbookId(schoolbook.id)
    t.setFilter(filter)
    t.addTagList(filterUnit?.tagList)
    t.setTextbookId(textbook.id)
    if (examMode) {
      t.setType("TestPaper")
    }
    t.setLimit(400)
    return request(t)
  }

  fun loadCoursewareData() {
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
    // A missing or mistyped extra falls back to an empty list instead of failing.
    unitModules = (intent.getSerializableExtra("unitModules") as? MutableList<Textbook>) ?: ArrayList()
    examMode = intent.getBooleanExtra("isExamMode", false)
    swipeRefreshLayout.setOnRefreshListener(this)
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
    showEstimateTime(choseCoursewares)
  }

  override fun onComplete() {
    // Called through PublishCallback; only the single-unit recycler is refreshed, and the pager
    // branch leaves recycler unused.
    recycler.adapter?.notifyDataSetChanged()
  }

  override fun onBackPressed() {
    val intent = Intent()
    intent.putExtra("choseCoursewares", choseCoursewares)
    setResult(PublishCoursewareContainerActivity.choseResultCode, intent)
    super.onBackPressed()
  }
}
