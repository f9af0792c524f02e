package com.ll100.leaf.ui.teacher_errorbag

import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClazzQuestionStatsRequest
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

/**
 * One page of the teacher error-bag tab: a class's wrong-question statistics, one card per
 * semester. Tapping a card opens TeacherErrorbagActivity for that class and semester.
 */
@ContentLayout(R.layout.fragment_student_errorbag_stastic)
class ClazzStatisticFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val recyclerView by bindView<RecyclerView>(R.id.error_bag_recycle)

    lateinit var clazz: UserProfile
    var semesters: List<Exam> = ArrayList()
    var subjectId: Long = 0L
    lateinit var recycleAdapter: ClazzStatAdapter

    /**
     * Only the first show loads; later reloads come from pull-to-refresh.
     */
    private var loaded = false

    /**
     * The card without a semester (the current one) comes first, the others follow by semester
     * start, newest first. Semesters missing from the list sort last.
     */
    private fun sortBySemester(stats: List<QuestionStatBySemester>): List<QuestionStatBySemester> {
        return stats.sortedWith(compareBy<QuestionStatBySemester> { it.semesterId != null }
            .thenByDescending { stat -> semesters.find { it.id == stat.semesterId }?.beginAt })
    }

    private fun openErrorbag(stat: QuestionStatBySemester) {
        startActivity(userBaseActivity.intentFor<TeacherErrorbagActivity>(
            "clazz" to clazz,
            "stat" to stat,
            "subjectId" to subjectId
        ))
    }

    private fun startRefresh() {
        // Posted so the spinner shows once the layout is attached.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = ClazzQuestionStatsRequest().apply {
            setStatsPath()
            setClazz(clazz)
        }
        userBaseActivity.request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ stats ->
                recycleAdapter.setNewData(sortBySemester(stats.filterNotNull()))
                if (recycleAdapter.data.isEmpty()) {
                    recycleAdapter.setEmptyView(userBaseActivity.layoutInflater.inflate(R.layout.errorbag_teacher_empty_view, recyclerView.parent as ViewGroup, false))
                }
            }, {
                userBaseActivity.showError(it)
            })
    }

    override fun onShow() {
        super.onShow()
        if (!loaded) {
            loaded = true
            startRefresh()
        }
    }

    @Throws(AccountInvalidException::class)
    override fun onLoadData() {
        super.onLoadData()
        // These keys must match the ones written by newInstance.
        clazz = arguments!!.getSerializable("clazz") as UserProfile
        semesters = arguments!!.getSerializable("semesters") as List<Exam>
        subjectId = arguments!!.getLong("subjectId", 0L)

        recycleAdapter = ClazzStatAdapter(clazz, ArrayList(), semesters) { stat -> openErrorbag(stat) }
        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        recyclerView.adapter = recycleAdapter
        swipeRefreshLayout.setOnRefreshListener(this)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh only at the top; the host's toolbar divider shows once the list
                // has scrolled away from it.
                val canScroll = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !canScroll
                (parentFragment as? TeacherErrorbagFragment)?.dividerView?.isInvisible = !canScroll
            }
        })
    }

    companion object {
        fun newInstance(clazz: UserProfile, semesters: List<Exam>, subjectId: Long) = ClazzStatisticFragment().apply {
            // These keys must match the ones read in onLoadData.
            arguments = bundleOf("clazz" to clazz, "semesters" to semesters, "subjectId" to subjectId)
        }
    }
}
