/*
 * Shows a student's question categories for one subject and an optional semester, grouped into
 * sections in a pull-to-refresh list. onLoadData reads the arguments that newInstance built, wires
 * the refresh and scroll listeners and posts the first load. setAccount supplies the account
 * separately, and both paths pass through loadIfReady before onRefresh. onRefresh requests the
 * categories through loadCategories, regroups them into the shared categoryGroups list and hands
 * that list to applyGroups for a fresh adapter. A tap on a category checks the account's
 * subscription to the subject's ticket code, then either shows a reminder dialog or opens
 * RecordPageActivity.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.ErrorBagStatRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_errorbag_textbook)
class CategoryListFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {

    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)
    /**
     * This is nullable: a missing semester argument is read back as null and is sent as a null id
     * in the stats request.
     */
    private var semester: Exam? = null
    lateinit var subject: Subject2
    /**
     * Set by casting the host activity in onLoadData, so the fragment must be hosted by
     * StudentErrorbagActivity; its dividerView is toggled while the list scrolls.
     */
    lateinit var parentView: StudentErrorbagActivity
    /**
     * Rebuilt from scratch on every successful refresh and passed by reference to the new adapter.
     */
    val categoryGroups: ArrayList<CategoryGroup> = ArrayList()
    /**
     * Set only through setAccount, and onCategoryClicked reads it, so a tap before setAccount has
     * run throws.
     */
    private lateinit var account: User2

    override fun onLoadData() {
        this.semester = arguments!!.getSerializable("semester") as? Exam
        subject = arguments!!.getSerializable("subject") as Subject2

        parentView = activity as StudentErrorbagActivity

        swipeRefreshLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Posting defers showing the spinner and starting the first load until the view has been
        // laid out.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            loadIfReady()
        }

        // Pull-to-refresh and the divider only apply while the list is scrolled to the top
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // True while the list can still scroll upward, which means it is not at the top.
                val isTop = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !isTop
                parentView.dividerView.visibility = if (isTop) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    fun setAccount(account: User2) {
        this.account = account
        loadIfReady()
    }

    /**
     * Both setAccount and the posted start-up call come through here, so a refresh runs from
     * whichever of them finds isInitialized() true.
     */
    fun loadIfReady() {
        if (!isInitialized()) return

        onRefresh()
    }

    override fun onRefresh() {
        // doAfterTerminate stops the spinner after either success or error.
        loadCategories().observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(Action {
            swipeRefreshLayout.isRefreshing = false
        }).subscribe(Consumer {
            categoryGroups.clear()

            // groupBy keeps keys in first-seen order, so categories with groups A, B, A become
            // section A holding the first and third, then section B holding the second. This local
            // shadows the field, which is why the code below uses this.categoryGroups.
            val categoryGroups = it.groupBy( { it.group })
            for ((group, categories) in categoryGroups) {
                this.categoryGroups.add(CategoryGroup(group, categories))
            }

            applyGroups(this.categoryGroups)
        }, Consumer {
            userBaseActivity.showError(it)
        })
    }

    private fun loadCategories(): Observable<ArrayList<QuestionCategory>> {
        val request = ErrorBagStatRequest().apply {
            setStatPath()
            setSemesterAndSubject(this@CategoryListFragment.semester?.id, this@CategoryListFragment.subject.id)
        }
        return userBaseActivity.request(request)
    }

    private fun applyGroups(groups: ArrayList<CategoryGroup>) {
        userBaseActivity.runOnUiThread {
            // A new adapter is built on each call instead of updating the old one, and taps are
            // routed back to onCategoryClicked.
            val adapter = ErrorbagCategoryGroupAdapter(groups, this::onCategoryClicked, userBaseActivity)
            recyclerView.adapter = adapter

            if (groups.isEmpty()) {
                val inflater = userBaseActivity.layoutInflater
                // Inflated against the list's parent so it gets layout params, but not attached,
                // because the adapter places it.
                val emptyView = inflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false)
                adapter.setEmptyView(emptyView)
            }

            swipeRefreshLayout.isRefreshing = false
        }
    }

    private fun onCategoryClicked(textbook: QuestionCategory) {
        val subject = subject
        val account = account
        val ticketCode = subject.ticketCode

        // An unsubscribed account gets a reminder dialog and never reaches the record page.
        if (!account.subscribed(ticketCode)) {
            AccountReminderDialog(userBaseActivity, userBaseActivity.accountState, account, ticketCode).show()
            return
        }

        userBaseActivity.startActivity(userBaseActivity.intentFor<RecordPageActivity>(
                "heading" to textbook,
                "categoryId" to textbook.id,
                "errorCount" to textbook.errorbagQuestionsCount,
                "subject" to subject,
                "semester" to semester,
                "pageCachedKey" to textbook.pageCachedKey()))
    }

    companion object {
        fun newInstance(semester: Exam?, subject: Subject2): CategoryListFragment {
            val fragment = CategoryListFragment()
            // These keys must match the ones read in onLoadData; a null semester stays null there
            // because it is read with as?.
            fragment.arguments = bundleOf(Pair("semester", semester), Pair("subject", subject))
            return fragment
        }
    }
}
