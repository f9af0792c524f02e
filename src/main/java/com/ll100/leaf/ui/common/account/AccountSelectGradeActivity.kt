/*
 * Lists grades in a pull-to-refresh list and saves the tapped grade as the account's primary
 * grade. Creation triggers a first refresh. The refresh fetches the default grades, builds a new
 * adapter each time and routes item taps to submitGrade. That method sends a profile update,
 * stores the returned account in the session and leaves the screen. Both network results are
 * observed on the main thread.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ProfileUpdateRequest
import com.ll100.leaf.model.Grade
import com.ll100.leaf.ui.teacher_workout.SkipLastItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_select_province)
class AccountSelectGradeActivity: AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Looked up on each access rather than cached.
     */
    val recyclerView: RecyclerView
        get() = findViewById(R.id.list)

    val swipeRefreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
        get() = findViewById(R.id.clazz_swipe_refresh_layout)

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setToolbarTitle("选择年级")

        recyclerView.addItemDecoration(SkipLastItemDecoration(this, 1))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Setting isRefreshing from code does not invoke the listener, so onRefresh is called
        // explicitly; post defers this until the view is attached so the spinner appears.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        session.grades.getDefault()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    val adapter = GradeAdapter(it)
                    recyclerView.adapter = adapter
                    recyclerView.layoutManager = LinearLayoutManager(this)

                    // Here `it` is still the fetched grade list from the outer lambda, so position
                    // indexes that list.
                    adapter.setOnItemClickListener { adapter, view, position ->
                        submitGrade(it[position])
                    }
                }, {
                    showError(it)
                })
    }

    private fun submitGrade(grade: Grade) {
        showProgress("正在更新用户信息")

        val request = ProfileUpdateRequest().also {
            it.setPath()
            it.setPrimaryGradeCode(grade.code)
        }

        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Closes the progress dialog from showProgress whether the update succeeds or
                    // fails.
                    dismissCurrentDialog()
                }
                .subscribe(
                        {
                            // The session is updated before leaving, so the previous screen sees
                            // the new grade.
                            session.updateAccount(it)
                            runOnUiThread { onBackPressed() }
                        },
                        {
                            showError(it)
                        }
                )
    }


}
