/*
 * Lets the teacher pick a grade from a list loaded from the server and returns the choice to the
 * calling screen. On creation it reads the current grade from the intent, turns on the refresh
 * indicator and runs the first load. Each refresh rebuilds the adapter with a placeholder row for
 * all grades at the top. A tap finishes the screen with RESULT_OK.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.GradesRequest
import com.ll100.leaf.model.Grade
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import java.io.Serializable

@ContentLayout(R.layout.activity_cart_select_grade)
class CartSelectGradeActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null when the intent has no "grade" extra or it is not a Grade; it is handed to the adapter
     * on each refresh.
     */
    var selectedGrade: Grade? = null
        private set
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    /**
     * Every pull reloads the grades, and the indicator is turned off whether the request succeeds
     * or fails.
     */
    override fun onRefresh() {
        request(GradesRequest().apply {
            setGradesPath()
        }).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
            swipeRefreshLayout.isRefreshing = false
        }.subscribe({ grades ->
            grades.add(0, Grade("", "全部年级"))
            val adapter = GradeSelectAdapter(grades, selectedGrade)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this)

            // The first row stands for all grades and returns no grade
            adapter.setOnItemClickListener { _, _, position ->
                val intent = Intent()
                if (position != 0) {
                    val grade = grades[position]
                    intent.putExtra("grade", grade as Serializable)
                }
                // RESULT_OK is returned even for the first row, which the caller sees as an intent
                // without a "grade" extra.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }, {
            showError(it)
        })
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("选择年级")

        selectedGrade = intent.getSerializableExtra("grade") as? Grade
        swipeRefreshLayout.setOnRefreshListener(this)
        // Setting isRefreshing from code does not call the listener, so onRefresh is called
        // directly; posting waits until the view is laid out.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }
}
