/*
 * Lists the coursewares of one textbook together with each one's progress, refreshing on pull-down
 * and once on start. A refresh fetches coursewares and progress stats in parallel and stores both.
 * It then rebuilds the adapter and header counts on the main thread. Tapping a row opens its
 * courseware, and pull-to-refresh is enabled only while the list is scrolled to its top.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.client.StudentCoursewares
import com.ll100.leaf.client.TextbookStatByCoursewaresRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareProgress
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_study_courseware)
class TextbookByCoursewareActivity : StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.study_textbooks_list_recycle)
    val dividerView: View by bindView(R.id.divider_view)
    var coursewares: ArrayList<Courseware> = arrayListOf()
    /**
     * Progress keyed by courseware id, rebuilt from stats on every setupList call.
     */
    private var answerSheetsByCoursewareId: Map<Long, CoursewareProgress> = HashMap()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner shows after layout; setting isRefreshing in code does not notify
        // the listener, so onRefresh is called directly.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // True while the list can still scroll up, that is, while it is not at its top.
                val isScrollTop = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !isScrollTop
                dividerView.visibility = if (isScrollTop) View.VISIBLE else View.INVISIBLE
            }

        })

    }

    fun setupList() {
        // associateBy keeps the last entry per id, so progress rows for ids 5, 5 and 7 yield a map
        // of size 2, which becomes the finished count.
        answerSheetsByCoursewareId = stats.associateBy { it.coursewareId }

        val adapter: BaseQuickAdapter<Courseware, BaseViewHolder> = CoursewareAdapter2(coursewares, answerSheetsByCoursewareId)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        adapter.setOnItemClickListener { _, _, position ->
            coursewares[position].let {
                openCourseware(it)
            }
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
            }
        })
        textbookHeaderView.showFinishedCount(answerSheetsByCoursewareId.size)
        textbookHeaderView.showTotalCount(coursewares.size)
    }

    override fun onRefresh() {
        // zip waits for one emission from each request. An error from either one skips setupList
        // and goes to showError, while doFinally stops the spinner in both cases.
        Observable.zip<ArrayList<CoursewareProgress>, ArrayList<Courseware>, String>(
                fetchAnswerSheets(),
                fetchCoursewares(),
                { answerSheets, coursewares ->
                    stats = answerSheets
                    this.coursewares = coursewares
                    "OK"
                }
        )
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally({
                    swipeRefreshLayout.isRefreshing = false
                })
                .subscribe({
                    setupList()
                }, {
                    showError(it)
                })
    }

    fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
        val req = StudentCoursewares()
        req.usePathCoursewares()
        req.setTextbookSchoolbookId(schoolbook.id)
        req.setTextbookId(textbook.id)
        // Asks the server for at most 400 coursewares.
        req.setLimit(400)

        return request(req)
    }

    fun fetchAnswerSheets(): Observable<ArrayList<CoursewareProgress>> {
        val req = TextbookStatByCoursewaresRequest()
        req.setPath()
        req.setTextbook(textbook.id)

        return request(req)
    }

}
