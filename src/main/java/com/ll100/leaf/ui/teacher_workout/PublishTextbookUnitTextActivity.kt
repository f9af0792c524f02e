/*
 * Lets a teacher pick coursewares for a textbook, either for one unit or across several unit
 * modules. onSafeCreate reads the intent extras and starts a refresh. loadData fetches coursewares
 * and homeworks in parallel and stores them in the lateinit fields. refreshContent then shows a
 * single-unit list or a tabbed pager of modules. The adapter callbacks update the inherited
 * choseCoursewares, which onBackPressed returns to the caller.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.TeacherCoursewares
import com.ll100.leaf.client.TeacherHomeworkList
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_publish_unit_text)
class PublishTextbookUnitTextActivity:TextbookChooseActivity() , SwipeRefreshLayout.OnRefreshListener {

  /**
   * When set, only this unit is shown and both requests are narrowed to its tags. When null, the
   * tabbed module view is used.
   */
  private var filterUnit: Unit2? = null
  /**
   * Candidate modules for the pager; a module becomes a tab only if at least one fetched
   * courseware shares a tag with one of its units.
   */
  private var unitModules:MutableList<Textbook> = mutableListOf()
  /**
   * Limits the courseware request to type "TestPaper" and is passed on to the list adapters and
   * fragments.
   */
  private var examMode: Boolean = false

  /**
   * Both are assigned only inside loadData's zip, so refreshContent must not run before the first
   * successful load.
   */
  lateinit var coursewares: List<Courseware>
  lateinit var homeworks: MutableList<CoursewareDetail>

  override fun onRefresh() {
    loadData()
  }

  fun refreshContent() {
    swipeRefreshLayout.isRefreshing =false
    //已经选中的
    val newChoseCoursewares = choseCoursewares.map { it.courseware }

    if(filterUnit != null) {
      val displayUnits: ArrayList<Unit2> = arrayListOf(filterUnit!!)
      recycleContainerView.visibility = View.VISIBLE
      containerLayout.visibility = View.GONE

      // The map has a single entry, filterUnit's id to every fetched courseware, because the
      // request was already filtered by that unit's tags. The callback replaces the selection and
      // refreshes the time estimate.
      recycler.adapter = CoursewareUnitAdapter(displayUnits, schoolbook, textbook,
          mutableMapOf(filterUnit!!.id to coursewares), homeworks,
          choseCoursewares, this, examMode) {
        choseCoursewares = it
        showEstimateTime(choseCoursewares)
      }
    } else {
      recycleContainerView.visibility = View.GONE
      containerLayout.visibility = View.VISIBLE

      tabLayout.setupWithViewPager(viewPager)

      // Keyed by unit id and shared across all modules, so it is filled as a side effect of the
      // filter below.
      var coursewaresMapping= hashMapOf<Long, ArrayList<Courseware>>()

      val displayUnitModules = unitModules.filter {
        // tag -> ids of the units carrying that tag
        val unitTagsMapping = linkedMapOf<String, ArrayList<Long>>()
        // Builds tag to unit ids, e.g. unit 7 tagged [a,b] and unit 8 tagged [b] give a->[7],
        // b->[7,8].
        it.units.flatMap { unit ->
          unit.tagList.map { tag ->
            Pair(tag, unit.id)
          }
        }
            .forEach { pair ->
          unitTagsMapping
              .getOrPut(pair.first) { arrayListOf() }
              .add(pair.second)
        }

        // collect coursewares per unit; the module is shown if any courseware matched
        var hasCourseWareInCurrentTextBook = false
        // With the mapping above, a courseware tagged b is added to the lists of units 7 and 8 and
        // makes the module visible.
        coursewares.forEach { courseware ->
          courseware.tagList.forEach { tag ->
            unitTagsMapping[tag]?.forEach { unitId ->
              coursewaresMapping.put(unitId, coursewaresMapping.getOrElse(unitId) {arrayListOf()})
              coursewaresMapping[unitId]!!.add(courseware)
              hasCourseWareInCurrentTextBook = true
            }
          }
        }

        return@filter hasCourseWareInCurrentTextBook
      }
      // A fresh adapter is built on each refresh so tabs reflect the newly filtered modules.
      viewPager.adapter = CoursewarePagerAdapter(supportFragmentManager,schoolbook, textbook,
          homeworks, choseCoursewares,displayUnitModules, coursewaresMapping)
      viewPager.adapter?.notifyDataSetChanged()
    }
  }

  fun isExamMode(): Boolean {
    return examMode
  }

  /**
   * The tag list is null when no unit filter is set, and results are capped at 400.
   */
  fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
    var req = TeacherCoursewares()
    req.usePathCoursewares()
    req.setFilter(filter)
    req.addTagList(this.filterUnit?.tagList)
    req.setTextbookId(textbook.id)
    if (examMode) {
      req.setType("TestPaper")
    }
    req.setLimit(400)
    return request(req)
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    setToolbarTitle("选择课件")
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    filterUnit = intent.getSerializableExtra("filterUnit") as? Unit2
    unitModules = intent.getSerializableExtra("unitModules") as? MutableList<Textbook> ?: mutableListOf()
    examMode = intent.getBooleanExtra("isExamMode", false)
    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so the spinner is shown after the view is laid out; onRefresh then starts loadData.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing =true
      onRefresh()
    }
    showEstimateTime(choseCoursewares)
  }

  /**
   * Fetches homeworks for the inherited clazz, using the same filter, tags, textbook and 400 limit
   * as the courseware request.
   */
  fun fetchHomeworks(): Observable<ArrayList<CoursewareDetail>> {
    val req = TeacherHomeworkList()
    req.resolvePath()
    req.setClazzId(clazz.id)
    req.setFilter(filter)
    req.setTagList(this.filterUnit?.tagList)
    req.setTextbookId(textbook.id)
    req.setLimit(400)
    return request(req)
  }

  fun loadData() {
    // zip emits only after both requests succeed; the returned string just signals completion. An
    // error from either request goes to the second consumer, which stops the spinner.
    Observable.zip( fetchCoursewares(), fetchHomeworks(), BiFunction { first, second ->
      coursewares = first
      homeworks = second
      ""
    }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
      refreshContent()
    }, Consumer {
      swipeRefreshLayout.isRefreshing = false
      showError(it)
    })
  }

  /**
   * The current selection is returned to the caller on back, under
   * PublishCoursewareContainerActivity.choseResultCode.
   */
  override fun onBackPressed() {
    val intent = Intent()
    intent.putExtra("choseCoursewares", choseCoursewares)
    setResult(PublishCoursewareContainerActivity.choseResultCode, intent)
    super.onBackPressed()
  }

    /**
     * One page per displayed module, titled by the module name.
     */
    inner class CoursewarePagerAdapter(fm: FragmentManager,
                                 private val schoolbook: Schoolbook, private val textbook: CoursewareCategory,
                                 private val homeworks: MutableList<CoursewareDetail>, private val choseCoursewares:ArrayList<CoursewareRef>,
                                 private val displayUnitModules: List<Textbook>, private val coursewaresMapping: HashMap<Long, ArrayList<Courseware>>)
    : androidx.fragment.app.FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return displayUnitModules.size
        }

        /**
         * Each page's fragment gets its module plus the shared unit-to-courseware mapping and the
         * current exam mode.
         */
        override fun getItem(i: Int): Fragment {
            return UnitListFragment.newInstance(displayUnitModules[i], schoolbook, textbook, homeworks,
                choseCoursewares, coursewaresMapping, this@PublishTextbookUnitTextActivity.isExamMode())
        }


        override fun getPageTitle(i: Int): CharSequence? {
            return displayUnitModules[i].name
        }


    }
}
