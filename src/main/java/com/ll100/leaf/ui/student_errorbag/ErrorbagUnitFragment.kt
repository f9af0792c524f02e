/*
 * Loads the student's error counts grouped by unit module for one semester and subject, and lists
 * them with pull-to-refresh. onLoadData reads the arguments, wires the list and the refresh
 * listener, then posts the first refresh. onRefresh sends ErrorbagStatByUnitModulesRequest; on
 * success showUnits installs a new StatByUnitModuleAdapter, and on failure it stops the spinner,
 * closes the activity's current dialog and reports the error. Opening a unit is gated on the
 * subject's ticket-code subscription, and parentView must be set before the scroll listener fires.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.ErrorbagStatByUnitModulesRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.SchoolbookUnits
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitModuleSummary
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_errorbag_textbook)
class ErrorbagUnitFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {
    companion object Factory {
        /**
         * semester is optional and subject is required; both are kept in arguments under the keys
         * onLoadData reads.
         */
        fun newInstance(semester: Exam?, subject: Subject2): ErrorbagUnitFragment {
            val fragment = ErrorbagUnitFragment()
            fragment.arguments = bundleOf(
                    "semester" to semester,
                    "subject" to subject
            )
            return fragment
        }
    }

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.list)
    lateinit var parentView: StudentErrorbagActivity

    /**
     * Stays null when no semester was chosen, in which case putSemesterAndSubject receives a null
     * id.
     */
    private var semester: Exam? = null
    lateinit var subject: Subject2


    override fun onRefresh() {
        userBaseActivity.request(ErrorbagStatByUnitModulesRequest().apply {
            setEndpoint()
            putSemesterAndSubject(semester?.id, subject.id)
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showUnits(it) }) {
                    swipeRefreshLayout.isRefreshing = false
                    // Unlike a success, a failure also closes whatever dialog the activity
                    // currently shows, before the error is reported.
                    userBaseActivity.dismissCurrentDialog()
                    userBaseActivity.showError(it)
                }
    }

    /**
     * Runs on the UI thread and installs a new adapter each time, so the whole list is replaced.
     */
    private fun showUnits(units: ArrayList<SchoolbookUnits>) = userBaseActivity.runOnUiThread {
        val adapter = StatByUnitModuleAdapter(units, userBaseActivity) { unit, summaryDetail -> openUnit(unit, summaryDetail) }

        recyclerView.adapter = adapter
        // The empty-state layout is used only when the server returns no units.
        if (units.isEmpty()) {
            val inflater = userBaseActivity.layoutInflater
            val parent = recyclerView.parent as ViewGroup
            adapter.setEmptyView(inflater.inflate(R.layout.errorbag_empty_view, parent, false))
        }
        swipeRefreshLayout.isRefreshing = false
    }

    private fun openUnit(unit: Unit2, summaryDetail: UnitModuleSummary) {
        val ticketCode = subject.ticketCode
        // An account without this ticket code sees the reminder dialog, and the record page is not
        // started.
        if (!getAccount().subscribed(ticketCode)) {
            AccountReminderDialog(userBaseActivity, userBaseActivity.accountState, getAccount(), ticketCode).show()
            return
        }
        // The unit itself is passed as the heading, along with its id under unitId and the
        // module's error count.
        userBaseActivity.startActivity(userBaseActivity.intentFor<RecordPageActivity>(
                "heading" to unit, "unitId" to unit.id, "errorCount" to summaryDetail.count,
                "subject" to subject, "semester" to semester,
                "pageCachedKey" to unit.pageCachedKey()
        ))
    }

    override fun onLoadData() {
        // A missing or non-Exam semester becomes null through the safe cast, whereas a missing
        // subject makes the hard cast throw.
        semester = arguments!!.getSerializable("semester") as? Exam
        subject = arguments!!.getSerializable("subject") as Subject2
        parentView = activity as StudentErrorbagActivity
        recyclerView.layoutManager = LinearLayoutManager(activity)
        swipeRefreshLayout.setOnRefreshListener(this)

        // Posting waits for the layout before showing the spinner and starting the first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            refreshIfReady()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // canScrollVertically(-1) is true once the list has moved off its top, which
                // disables pull-to-refresh and shows the activity's divider.
                val canScrollVertically = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !canScrollVertically
                parentView.dividerView.visibility = if (canScrollVertically) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    private fun refreshIfReady() {
        // Returns without loading unless isInitialized() is true.
        if (!isInitialized()) return
        // A second post is made here, so the spinner is set again and onRefresh runs one
        // message-loop turn later than the caller.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }
}
