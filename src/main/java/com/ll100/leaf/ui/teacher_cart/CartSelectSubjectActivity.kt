/*
 * Lets the user pick one entry per subject from the session's teachership infos and hands the
 * chosen entry back to the calling activity. On creation it reads the current teachership from the
 * intent. It then posts the first refresh, which fetches the infos, reduces them to one per
 * subject and builds a fresh adapter. Tapping a row returns that row's entry under "teachership"
 * with RESULT_OK and finishes.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.Teachership
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_cart_select_grade)
class CartSelectSubjectActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView by bindView<RecyclerView>(R.id.list)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.clazz_swipe_refresh_layout)

    lateinit var teachership: Teachership

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("选择学科")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // A missing extra, or one of another type, makes this non-null cast throw, so callers must
        // always pass a Teachership under "teachership".
        teachership = (intent.getSerializableExtra("teachership")) as Teachership

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the view is attached so the spinner shows. onRefresh is called
        // directly because setting isRefreshing in code does not fire the listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        // Results are moved to the main thread before the views are touched. doAfterTerminate
        // clears the spinner after either success or error.
        session.teachershipInfos.fetchDefault().observeOn(AndroidSchedulers.mainThread()).doAfterTerminate { swipeRefreshLayout.isRefreshing = false }.subscribe(
                { teachershipInfos ->
                    // keep only the first teachership of each subject
                    val teacherships = teachershipInfos.distinctBy {
                        it.teachership.subjectId
                    }
                    // The click handler indexes this same filtered list, so row i maps to
                    // teacherships[i]; for subject ids [1, 1, 2], rows 0 and 1 are the first and
                    // third infos.
                    val adapter = GradeSelectAdapter2(teacherships, teachership)
                    recyclerView.adapter = adapter

                    recyclerView.layoutManager = LinearLayoutManager(this)
                    adapter.setOnItemClickListener { baseQuickAdapter, view: View, i: Int ->
                        val intent = Intent()
                        intent.putExtra("teachership", teacherships[i])
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                },
                {
                    this.showError(it)
                }
        )
    }
}
