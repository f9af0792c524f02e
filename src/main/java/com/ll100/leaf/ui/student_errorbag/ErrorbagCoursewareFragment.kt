/*
 * Loads the student's error counts grouped by textbook for one semester and subject, and lists
 * them with pull-to-refresh. onLoadData reads the arguments and wires up the views, then posts the
 * first refresh. onRefresh sends ErrorbagStatByTextbooksRequest, and on success showCoursewares
 * swaps in a new StatByTextbookAdapter. Tapping a courseware checks the account's subscription to
 * the subject's ticket code before opening RecordPageActivity. semester, subject and parentView
 * are set in onLoadData and must be in place before any refresh or scroll callback runs.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.ErrorbagStatByTextbooksRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.TextbookSummary
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_errorbag_textbook)
class ErrorbagCoursewareFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object Factory {
        /**
         * semester may be null and is stored that way, while subject is required. Both are saved
         * under the keys that onLoadData reads back.
         */
        fun newInstance(semester: Exam?, subject: Subject2): ErrorbagCoursewareFragment {
            val fragment = ErrorbagCoursewareFragment()
            fragment.arguments = bundleOf(
                    "semester" to semester,
                    "subject" to subject
            )
            return fragment
        }
    }

    /**
     * These views are looked up lazily from the fragment's view, so they can only be read once the
     * layout exists.
     */
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.list)
    lateinit var parentView: StudentErrorbagActivity

    /**
     * Stays null when no semester was given, and the request then receives a null semester id.
     */
    private var semester: Exam? = null
    lateinit var subject: Subject2

    /**
     * Each refresh builds a new request and replaces the adapter on success; on failure the
     * spinner is reset here.
     */
    override fun onRefresh() {
        userBaseActivity.request(ErrorbagStatByTextbooksRequest().apply {
            setEndpoint()
            putSemesterAndSubject(semester?.id, subject.id)
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showCoursewares(it) }, {
                    // The spinner is stopped before the error is shown, so a failed load still
                    // leaves the list ready for another pull.
                    swipeRefreshLayout.isRefreshing = false
                    userBaseActivity.showError(it)
                })
    }

    /**
     * Builds a new adapter on each load, which replaces the old list as a whole instead of merging
     * into it.
     */
    private fun showCoursewares(coursewares: ArrayList<TextbookSummary>) = userBaseActivity.runOnUiThread {
        val adapter = StatByTextbookAdapter(coursewares, userBaseActivity) { detail -> openCourseware(detail) }

        recyclerView.adapter = adapter
        // The empty-state view is set only for an empty result. It is inflated against the list's
        // parent without being attached, so the adapter can place it.
        if (coursewares.isEmpty()) {
            val inflater = userBaseActivity.layoutInflater
            val parent = recyclerView.parent as ViewGroup
            adapter.setEmptyView(inflater.inflate(R.layout.errorbag_empty_view, parent, false))
        }
        swipeRefreshLayout.isRefreshing = false
    }

    private fun openCourseware(detail: CoursewareStat) {
        val ticketCode = subject.ticketCode
        // Without a subscription to the subject's ticket code, the reminder dialog is shown and no
        // page is opened.
        if (!getAccount().subscribed(ticketCode)) {
            AccountReminderDialog(userBaseActivity, userBaseActivity.accountState, getAccount(), ticketCode).show()
            return
        }
        // The Courseware carries only the stat's name and id, which are enough for the heading,
        // the id extra and pageCachedKey.
        val courseware = Courseware()
        courseware.name = detail.coursewareName; courseware.id = detail.coursewareId
        userBaseActivity.startActivity(userBaseActivity.intentFor<RecordPageActivity>(
                "heading" to courseware, "coursewareId" to courseware.id, "errorCount" to detail.count,
                "subject" to subject, "semester" to semester,
                "pageCachedKey" to courseware.pageCachedKey()
        ))
    }

    override fun onLoadData() {
        // The safe cast leaves semester null if the argument is missing or is not an Exam, while
        // the hard cast on subject throws if it is missing.
        semester = arguments!!.getSerializable("semester") as? Exam
        subject = arguments!!.getSerializable("subject") as Subject2
        parentView = activity as StudentErrorbagActivity

        swipeRefreshLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Posting defers the spinner and the first load until the layout has been attached.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            refreshIfReady()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // canScrollVertically(-1) is true when the list is not at its top. Pull-to-refresh
                // is enabled only at the top, and the activity's divider shows only while content
                // is scrolled under it.
                val canScrollVertically = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !canScrollVertically
                parentView.dividerView.visibility = if (canScrollVertically) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    private fun refreshIfReady() {
        // Skips the load unless isInitialized() reports true.
        if (!isInitialized()) return
        onRefresh()
    }
}
