/*
 * Lets a teacher browse the textbooks of one schoolbook and pick coursewares to publish to a
 * class. onLoadData reads the class, schoolbook, subject, exam mode and chosen coursewares from
 * the arguments, then triggers a refresh that fetches textbooks and groups them for
 * UnitGroupAdapter. Tapping a textbook opens either a grouping screen or a courseware list,
 * passing along the shared choseCoursewares list. Picking another schoolbook returns through
 * onActivityResult, which updates the title and fetches again.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.TeacherTextbookSearchRequest
import com.ll100.leaf.model.CoursewareRef as ChoseCourseware
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_publish_textbook_list)
class PublishTextbookListFragment : BaseLeafFragment(), ClazzesCallback, SwipeRefreshLayout.OnRefreshListener {

  lateinit var schoolbookV3: Schoolbook
  lateinit var clazz: Clazz
  var subjectId: Long = 0
    private set
  var isExamMode: Boolean = false

  /**
   * Replaced once from the arguments, then only cleared and refilled in place, so the list object
   * already handed to the adapter and to launched screens is the one that changes.
   */
  var choseCoursewares = arrayListOf<ChoseCourseware>()
    private set

  val schoolbookSelectSection: RelativeLayout by bindView(R.id.schoolbook_select_section)
  val schoolbookNameTextView: TextView by bindView(R.id.schoolbook_name_text)
  val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

  /**
   * Looks up by both courseware and grouping; exam mode also adds a courseware type restriction.
   */
  private fun fetchTextbooks() {
    val w = TeacherTextbookSearchRequest()
    w.setEndpoint()
    w.putSchoolbookId(schoolbookV3.id)
    if (isExamMode) {
      w.putCoursewareType()
    }
    w.putLookupBy(listOf("courseware", "grouping"))
    userBaseActivity.request(w)
      .observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate {
          // Runs on success and on error alike, so the spinner always stops.
          swipeRefreshLayout.isRefreshing = false
      }
      .subscribe({ textbooks ->
          showTextbooks(textbooks)
      }, { err ->
          userBaseActivity.showError(err)
      })

  }

  fun showTextbooks(textbooks: List<CoursewareCategory>) {
    // Textbooks without a teacher grouping go into a shared default group
    val map = linkedMapOf<String, ArrayList<CoursewareCategory>>()
    for (category in textbooks) {
      val key = category.teacherGrouping ?: "拓展"
      val coursewareCategories  = map.getOrPut(key) { arrayListOf() }
      coursewareCategories.add(category)
    }

    val unitRecyclerAdapter = UnitGroupAdapter(map, choseCoursewares) {
      val args = arrayOf<Pair<String, Any?>>(
        "clazz" to clazz,
        "schoolbook" to schoolbookV3,
        "textbook" to it,
        "choseCoursewares" to choseCoursewares,
        "filter" to "public",
        "isExamMode" to isExamMode)
      // A "grouping" lookup opens the grouping screen; every other value opens the courseware list
      // directly. Both are started from the hosting activity with request code 0, so their results
      // are delivered to that activity.
      if (it.lookupBy == "grouping") {
        userBaseActivity.startActivityForResult(userBaseActivity.intentFor<PublishTextbookGroupingActivity>(*args), 0)
      }
      else {
        userBaseActivity.startActivityForResult(userBaseActivity.intentFor<PublishTextbookCoursewareListActivity>(*args), 0)
      }
    }

    recyclerView.adapter = unitRecyclerAdapter
    val layoutManager = LinearLayoutManager(userBaseActivity)
    recyclerView.layoutManager = layoutManager

    val listener = object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
      }
    }

    recyclerView.addOnScrollListener(listener)
  }

  override fun onClazzesLoaded(choseCoursewares: ArrayList<ChoseCourseware>) {
    this.choseCoursewares.clear()
    this.choseCoursewares.addAll(choseCoursewares)
    // The !! requires showTextbooks to have set an adapter before this callback arrives.
    this.recyclerView.adapter!!.notifyDataSetChanged()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    super.onActivityResult(requestCode, resultCode, intent)

    // Any OK result is read as a schoolbook choice; the request code is not checked.
    if (resultCode == Activity.RESULT_OK) {
      schoolbookV3 = intent!!.getSerializableExtra("schoolbook") as Schoolbook

      schoolbookNameTextView.text = schoolbookV3.fullname
      fetchTextbooks()
    }
  }

  override fun onShow() {
    // Redraws rows so selection changes made in other screens show; the adapter is null until the
    // first fetch completes.
    recyclerView.adapter?.notifyDataSetChanged()
    super.onShow()
  }

  override fun onLoadData() {
    super.onLoadData()
    var args = arguments!!
    schoolbookV3 = args.getSerializable("schoolbook") as Schoolbook
    subjectId = args.getLong("subjectId")
    // Falls back to the field's current value when the argument is absent.
    isExamMode = args.getBoolean("isExamMode", isExamMode)
    clazz = args.getSerializable("clazz") as Clazz
    choseCoursewares = args.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>

    schoolbookNameTextView.text = schoolbookV3.fullname
    schoolbookSelectSection.setOnClickListener {
      startActivityForResult(userBaseActivity.intentFor<SchoolbookV3Activity>("schoolbook" to schoolbookV3, "subjectId" to subjectId), 0)
    }

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so the spinner shows and the first fetch starts once the view's message queue runs.
    swipeRefreshLayout.post {
        swipeRefreshLayout.isRefreshing = true
        onRefresh()
    }
  }

  override fun onRefresh() {
    fetchTextbooks()
  }

  companion object {

    fun newInstance(
        clazz: Clazz,
        schoolbook: Schoolbook,
        choseCoursewares: ArrayList<ChoseCourseware>,
        subjectId: Long,
        isExamMode: Boolean,
    ): PublishTextbookListFragment {
        val fragment = PublishTextbookListFragment()
        fragment.arguments = bundleOf(
            "clazz" to clazz,
            "schoolbook" to schoolbook,
            "choseCoursewares" to choseCoursewares,
            "subjectId" to subjectId,
            "isExamMode" to isExamMode,
        )
        // isExamMode is set as a field and also put in the arguments bundle, so it is restored if
        // the fragment is recreated from its arguments.
        fragment.isExamMode = isExamMode
        return fragment
    }
  }

}
