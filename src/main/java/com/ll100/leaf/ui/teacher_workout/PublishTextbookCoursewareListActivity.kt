/*
 * Lists a textbook's coursewares so the teacher can add them to the selection. It relies on state
 * from TextbookChooseActivity: textbook, schoolbook, clazz, filter, choseCoursewares and the list
 * views. On create it reads the unit filter, the current selection and exam mode from the intent,
 * then starts a refresh. The refresh loads coursewares and the class's homeworks together and then
 * binds the list adapter. Pressing back always returns the selection to the container with
 * choseResultCode.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.TeacherCoursewares
import com.ll100.leaf.client.TeacherHomeworkList
import com.ll100.leaf.model.CoursewareRef as ChoseCourseware
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Unit2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_teacher_workathon_textbook_courseware_list)
class PublishTextbookCoursewareListActivity : TextbookChooseActivity(), SwipeRefreshLayout.OnRefreshListener, PublishCallback {

    /**
     * A null filterUnit passes a null tag list, so both requests are not narrowed by unit.
     */
    private var filterUnit: Unit2? = null
    lateinit var coursewares: List<Courseware>
    lateinit var homeworks: List<CoursewareDetail>

    private var examMode: Boolean = false

    override fun onRefresh() {
        loadData()
    }

    fun bindAdapter() {
        // This stops the pull-to-refresh spinner started in onSafeCreate or by a swipe.
        swipeRefreshLayout.isRefreshing = false

        var choseCoursewares = choseCoursewares.map({ it.courseware })

        containerLayout.visibility = View.GONE
        recycleContainerView.visibility = View.VISIBLE

        // The callback replaces the whole selection and refreshes the estimate shown on this
        // screen.
        recycler.adapter = CoursewareAdapter(
            schoolbook,
            textbook,
            coursewares,
            homeworks,
            this,
            { choseCoursewares: ArrayList<ChoseCourseware> ->
                this.choseCoursewares = choseCoursewares
                this.showEstimateTime(this.choseCoursewares)
            },
            examMode,
            this
        )
    }


    fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
        val request = TeacherCoursewares()
        request.usePathCoursewares()
        request.setFilter(filter)
        request.addTagList(filterUnit?.tagList)
        request.setTextbookId(textbook.id)
        // In exam mode only TestPaper coursewares are requested. Both requests are capped at 400
        // items.
        if (examMode) {
            request.setType("TestPaper")
        }
        request.setLimit(400)
        return this.request(request)
    }
    fun loadData() {
        // zip emits once both requests have emitted. The combiner only stores the two lists and
        // returns a throwaway string. An error from either request stops the spinner and shows the
        // error.
        Observable.zip(
            fetchCoursewares(),
            fetchHomeworks(),
            BiFunction<ArrayList<Courseware>, ArrayList<CoursewareDetail>, String> { coursewares, homeworks ->
                this.coursewares = coursewares
                this.homeworks = homeworks

                return@BiFunction ""
            })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ bindAdapter() }, {
            swipeRefreshLayout.isRefreshing = false
            showError(it)
        })
    }

    fun fetchHomeworks(): Observable<ArrayList<CoursewareDetail>> {
        val request = TeacherHomeworkList()
        request.resolvePath()
        // Homeworks are scoped to the class, while coursewares are scoped only by textbook, filter
        // and tags.
        request.setClazzId(clazz.id)
        request.setFilter(filter)
        request.setTagList(filterUnit?.tagList)
        request.setTextbookId(textbook.id)
        request.setLimit(400)
        return this.request(request)
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("选择课件")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        filterUnit = intent.getSerializableExtra("filterUnit") as? Unit2
        choseCoursewares = (intent.getSerializableExtra("choseCoursewares") as? ArrayList<ChoseCourseware>) ?: arrayListOf()
        examMode = intent.getBooleanExtra("isExamMode", false)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the view is laid out, so the refresh indicator actually appears
        // before loading starts.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        showEstimateTime(choseCoursewares)

    }

    /**
     * Called through PublishCallback and redraws the list with the current data.
     */
    override fun onComplete() {
        recycler.adapter?.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        val data = Intent()
        data.putExtra("choseCoursewares", choseCoursewares)
        // The selection is returned even when unchanged. The container's onActivityResult reads it
        // under this code.
        setResult(PublishCoursewareContainerActivity.choseResultCode, data)
        super.onBackPressed()
    }
}
