/*
 * Lists the textbooks a teacher can pick coursewares from, grouped under headings, with
 * pull-to-refresh. onLoadData reads the class, schoolbook, subject, filter, exam mode and chosen
 * coursewares from the arguments, then starts a refresh. onRefresh fetches the textbooks, and
 * showGroupedTextbooks groups them and installs a new adapter. The choseCoursewares list is shared
 * with the adapter, so onClazzesLoaded replaces its contents in place rather than swapping the
 * reference.
 */
package com.ll100.leaf.ui.teacher_workout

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
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.startActivityForResult

@ContentLayout(R.layout.fragment_publish_school)
class PublishTextbookFragment : BaseLeafFragment(), ClazzesCallback, SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    lateinit var schoolbook: Schoolbook
    lateinit var clazz: Clazz
    /**
     * Stays 0 until onLoadData reads it from the arguments.
     */
    private var subjectId = 0L
    lateinit var filter: String
    var examMode = false
    var choseCoursewares = arrayListOf<ChoseCourseware>()

    companion object {
        fun newInstance(clazz: Clazz, schoolbook: Schoolbook, choseCoursewares: ArrayList<ChoseCourseware>, subjectId: Long, filter: String, examMode: Boolean): PublishTextbookFragment {
            val fragment = PublishTextbookFragment()
            // examMode is put in the arguments bundle and also set as a field, so it is kept if the
            // fragment is recreated from its arguments.
            fragment.arguments = bundleOf("clazz" to clazz, "schoolbook" to schoolbook, "choseCoursewares" to choseCoursewares, "subjectId" to subjectId, "filter" to filter, "examMode" to examMode)
            fragment.examMode = examMode
            return fragment
        }
    }

    /**
     * Runs on each swipe gesture and once from onLoadData; doAfterTerminate hides the spinner
     * after either success or error.
     */
    override fun onRefresh() {
        userBaseActivity.request(
            TeacherTextbookSearchRequest().also { r ->
                r.setEndpoint()
                r.putFilter(filter)
                if (examMode) {
                    // The courseware type is added to the search only in exam mode.
                    r.putCoursewareType()
                }
                r.putSubjectId(subjectId)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ showGroupedTextbooks(it) }, { userBaseActivity.showError(it) })
    }

    fun showGroupedTextbooks(textbooks: MutableList<CoursewareCategory>) {
        // Textbooks without a teacher grouping are collected under "拓展"
        val groupedData = mutableMapOf<String, ArrayList<CoursewareCategory>>()
        for (textbook in textbooks) {
            // For example, groupings "A", null, "A" give two keys: "A" holding two textbooks and
            // "拓展" holding one. mutableMapOf keeps keys in first-seen order and items in input
            // order.
            val key = textbook.teacherGrouping ?: "拓展"
            if (groupedData[key] == null) {
                groupedData[key] = arrayListOf<CoursewareCategory>()
            }
            groupedData[key]!!.add(textbook)
        }

        val onTextbookSelected: (CoursewareCategory) -> Unit = { textbook ->
            if (textbook.lookupBy == "grouping") {
                userBaseActivity.startActivityForResult<PublishTextbookGroupingActivity>(0, "clazz" to clazz, "schoolbook" to schoolbook, "textbook" to textbook, "choseCoursewares" to choseCoursewares, "filter" to filter, "isExamMode" to examMode)
            } else {
                userBaseActivity.startActivityForResult<PublishTextbookCoursewareListActivity>(0, "clazz" to clazz, "schoolbook" to schoolbook, "textbook" to textbook, "choseCoursewares" to choseCoursewares, "filter" to filter, "isExamMode" to examMode)
            }
        }
        // Each refresh builds a fresh adapter from the new groups, sharing the same
        // choseCoursewares list.
        val adapter = UnitGroupAdapter(groupedData, choseCoursewares, onTextbookSelected)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Swipe refresh is enabled only while the list is at its top, so pulling down
                // mid-list scrolls instead of refreshing.
                swipeRefreshLayout.isEnabled = !(recyclerView.canScrollVertically(-1))
            }
        })
    }

    override fun onClazzesLoaded(choseCoursewares: ArrayList<ChoseCourseware>) {
        this.choseCoursewares.clear()
        this.choseCoursewares.addAll(choseCoursewares)
        // The !! assumes a fetch has already installed the adapter, and it throws if this runs
        // before the first one completes.
        recyclerView.adapter!!.notifyDataSetChanged()
    }

    override fun onShow() {
        // Redraws rows from the current choseCoursewares; the safe call covers showing before any
        // adapter exists.
        recyclerView.adapter?.notifyDataSetChanged()
        super.onShow()
    }

    override fun onLoadData() {
        super.onLoadData()
        // All these arguments are required, and a missing filter makes getString(...)!! throw.
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        subjectId = arguments!!.getLong("subjectId")
        clazz = arguments!!.getSerializable("clazz") as Clazz
        filter = arguments!!.getString("filter")!!
        examMode = arguments!!.getBoolean("examMode")
        // Replaces the list passed to newInstance with the one from the arguments; this list is
        // the one the adapter and onClazzesLoaded share later.
        choseCoursewares = arguments!!.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner is shown after layout, with the first fetch started at the same
        // time.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }
}
