/*
 * Shows the teacher's teacherships as a pull-to-refresh list and hands the chosen one back to the
 * calling screen. On create it reads "clazzId" from the intent and posts a refresh, which shows
 * the spinner and calls onRefresh. onRefresh loads the list and delivers it on the main thread to
 * bindTeachershipInfos, which replaces the adapter. Tapping a row returns result code 110 with
 * "teachershipId" and finishes.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.TeacherTeachershipInfos
import com.ll100.leaf.model.TeachershipInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_teacher_study_switch_clazz)
class SwitchClazzActivity : AuthenticatedActivity(),
                  SwipeRefreshLayout.OnRefreshListener {


    companion object {
        /**
         * This value, not RESULT_OK, is passed to setResult on selection, so the caller has to
         * compare against 110.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        val resultCode: Int = 110
    }

    /**
     * Stays 0 when the intent carries no "clazzId"; it is only forwarded to the adapter.
     */
    private var clazzId: Long = 0

    val recyclerView: RecyclerView by bindView(R.id.recyclerview)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    private val teachershipInfos: MutableList<TeachershipInfo> = ArrayList()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setToolbarTitle("切换班级")
        clazzId = intent.getLongExtra("clazzId", 0)

        swipeRefreshLayout.setOnRefreshListener(this)

        // Posting waits until the view is laid out so the spinner can appear. Setting isRefreshing
        // from code does not fire the listener, so onRefresh is called directly.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            this@SwitchClazzActivity.onRefresh()
        }
    }

    private fun bindTeachershipInfos(list: ArrayList<TeachershipInfo>) {
        this.teachershipInfos.clear()
        this.teachershipInfos.addAll(list)

        recyclerView.layoutManager = LinearLayoutManager(this@SwitchClazzActivity)

        val adapter = ClazzSwitchAdapter(list, clazzId)
        recyclerView.adapter = adapter
        // The position indexes the same list given to the adapter, not the teachershipInfos copy.
        adapter.setOnItemClickListener { adapter, _, position ->
            val intent = Intent()
            val teachershipInfo = list.get(position)
            intent.putExtra("teachershipId", teachershipInfo.teachership.id)
            setResult(SwitchClazzActivity.resultCode, intent)
            finish()
        }
    }

    override fun onRefresh() {
        val request = TeacherTeachershipInfos()
        request.usePathTeachershipInfos()
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(Action {
                    swipeRefreshLayout.isRefreshing = false
                })
                .subscribe(Consumer<java.util.ArrayList<TeachershipInfo>>() {
                    bindTeachershipInfos(it)
                }, Consumer<Throwable> {
                    showError(it)
                })

    }
}
