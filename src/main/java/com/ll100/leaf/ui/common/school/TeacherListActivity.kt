/*
 * Shows the teachers of a class in a pull-to-refresh list. onSafeCreate reads the class from the
 * intent and posts the first onRefresh. onRefresh picks the teacher-side or the student-side
 * teachership request by account type and passes the result straight to a new TeacherListAdapter.
 * Unlike the student list, this screen keeps no result in a field, so every refresh rebuilds the
 * list from server data.
 */
package com.ll100.leaf.ui.common.school

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.StudentClazzTeacherships
import com.ll100.leaf.client.TeacherClazzTeacherships
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.Teachership
import lib.common.layout.ContentLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView

@ContentLayout(R.layout.activity_studentship_list)
 class TeacherListActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var clazz: Clazz

    val accountListView: RecyclerView by bindView(R.id.studentship_list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    override fun onRefresh() {
        val  observable: Observable<ArrayList<Teachership>>

        // Teacher accounts use TeacherClazzTeacherships and all other accounts use
        // StudentClazzTeacherships. Both set the same path and the same class id.
        if (getCurrentAccount().isTeacher) {
            observable = loadTeacherTeacherships()
        } else {
            observable = loadClazzTeacherships()
        }

        // The spinner is cleared after success or error. An error goes to showError and leaves the
        // current adapter in place.
        observable.observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(Action { swipeRefreshLayout.isRefreshing = false  }).subscribe(Consumer { teachershipList ->
            bindTeacherAdapter(teachershipList)
        }, Consumer { this@TeacherListActivity.showError(it) })
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        // Throws if the clazz extra is missing or is not a Clazz.
        clazz = intent.getSerializableExtra("clazz") as Clazz

        setToolbarTitle("老师列表")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        accountListView.layoutManager = LinearLayoutManager(this)

        swipeRefreshLayout.setOnRefreshListener(this)
        // Delays the first load until after layout. Refreshing stays off while it runs, so no
        // spinner shows.
        swipeRefreshLayout.post{
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
    }

    /**
     * Each refresh replaces the old adapter with a new one.
     */
    private fun bindTeacherAdapter(teacherships: List<Teachership>) {
        val  teacherListAdapter = TeacherListAdapter(teacherships, this)
        accountListView.setAdapter(teacherListAdapter)
    }

        fun loadClazzTeacherships(): Observable<ArrayList<Teachership>> {
            val req = StudentClazzTeacherships()
            req.usePathTeacherships()
            req.setClazz(clazz.id)
            return request(req)
        }

        fun loadTeacherTeacherships(): Observable<ArrayList<Teachership>> {
            val req = TeacherClazzTeacherships()
            req.usePathTeacherships()
            req.setClazz(clazz.id)
            return request(req)
        }

}
