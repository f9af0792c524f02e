/*
 * Shows the students of a class in a pull-to-refresh list and keeps that list in step with the
 * add, edit and delete screens it opens. onSafeCreate reads the class and an optional teachership
 * from the intent, then posts a first onRefresh. onRefresh loads the studentships and hands them
 * to bindStudentAdapter; a teacher who came with a teachership also gets the subscriptions. The
 * studentships and subscriptions fields are shared state: onActivityResult patches studentships in
 * place and rebuilds the adapter rather than reloading. clazz must be set before any load runs,
 * because every request reads its id.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.StudentClazzStudentships
import com.ll100.leaf.client.TeachershipSubscriptionsRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import lib.common.layout.ContentLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.startActivityForResult

@ContentLayout(R.layout.activity_studentship_list)
 class StudentListActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var clazz: Clazz
    /**
     * Holds the server's order plus any additions appended at the end. Positions here match
     * adapter positions, and the item click handler relies on that.
     */
    var studentships: MutableList<ClazzStudent> = ArrayList()
    /**
     * Stays empty unless the teacher branch of onRefresh has run. The adapter then finds no
     * subscription for any student.
     */
    var subscriptions: MutableList<Subscription> = ArrayList()
    /**
     * Null when the intent carried no teachership. loadSubscriptions needs it to be non-null.
     */
    private var teachership: Teachership? = null

    val accountListView: RecyclerView by bindView(R.id.studentship_list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    override fun onRefresh() {
        // Subscriptions are fetched only for a teacher who came with a teachership. zip waits for
        // both requests and fails if either one fails, so neither field changes unless both lists
        // arrive.
        if (getCurrentAccount().isTeacher && teachership != null) {
            Observable.zip(loadStudentshipsForClazz(), loadSubscriptions(), BiFunction { t1: ArrayList<ClazzStudent>, t2: ArrayList<Subscription> ->
                studentships = t1
                subscriptions = t2
                // The zipped value is thrown away; the two assignments above are the real output.
                return@BiFunction  "OK"
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate(Action { swipeRefreshLayout.isRefreshing = false  })
                    .subscribe(Consumer { bindStudentAdapter()  }, Consumer { this@StudentListActivity.showError(it) })
        } else {
            // Other accounts load only the studentships, so subscriptions keeps whatever it held
            // before.
            loadStudentshipList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate(Action { swipeRefreshLayout.isRefreshing = false  })
                    .subscribe(Consumer {
                        studentships = it
                        bindStudentAdapter()
                    }, Consumer { this@StudentListActivity.showError(it) })
        }
    }

        fun loadStudentshipsForClazz(): Observable<ArrayList<ClazzStudent>> {
            val req = ClazzStudentshipsRequest()
            req.setPath()
            req.setClazz(clazz.id)
            return request(req)
        }

        fun loadSubscriptions(): Observable<ArrayList<Subscription>> {
            val req = TeachershipSubscriptionsRequest()
            req.useSubscriptionsEndpoint()
            // The non-null assertion throws if teachership is null. onRefresh calls this only
            // after checking it.
            req.setTeachership(teachership!!.id)
            return request(req)
        }

        fun loadStudentshipList(): Observable<ArrayList<ClazzStudent>> {
            val req = StudentClazzStudentships()
            req.usePathStudentships()
            req.setClazz(clazz.id)
            return request(req)
        }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        // A missing or wrongly typed clazz extra throws here, before any view setup.
        clazz = intent.getSerializableExtra("clazz") as Clazz
        // The as? cast leaves teachership null when the extra is absent or of another type.
        teachership = intent.getSerializableExtra("teachership") as? Teachership

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle("学生列表")

        accountListView.layoutManager = LinearLayoutManager(this)

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting delays the first load until the layout is attached. Refreshing is switched off,
        // so no spinner shows during this first load.
        swipeRefreshLayout.post(Runnable { swipeRefreshLayout.isRefreshing = false
            onRefresh()
         })

        if (getCurrentAccount().isTeacher) {
            setMenuAction("新增学生", View.OnClickListener {
                // The add screen and the student detail screen both use REQUEST_CODE 0, so the
                // results below are told apart by resultCode.
                startActivityForResult<AddStudentActivity>(REQUEST_CODE, "clazz" to clazz)
            })
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Appends a new studentship that wraps only the returned student. It stays at the end of
        // the list until the next refresh replaces it with server data.
        if (resultCode == AddStudentActivity.resultCode) {
            val  student = data!!.getSerializableExtra("student") as StudentProfile
            val  studentship = ClazzStudent()
            studentship!!.student = student
            studentships!!.add(studentship)
            bindStudentAdapter()
        }

        // Matches by student id. If no studentship has that id, nothing is replaced, but the
        // adapter is still rebuilt.
        if (resultCode == EDIT_REQUEST_CODE) {
            val  student = data!!.getSerializableExtra("student") as StudentProfile
            val  studentship: ClazzStudent?
            studentship = studentships!!.firstOrNull<ClazzStudent>({ it.student!!.id.equals(student!!.id) })
            if (studentship != null) {
                studentship.student = student
                studentships!![studentships!!.indexOf(studentship)] = studentship
            }
            bindStudentAdapter()
        }

        if (resultCode == DELETE_REQUEST_CODE) {
            // remove depends on ClazzStudent equality with this deserialized copy. If no element
            // is equal to it, the list stays unchanged.
            val  studentship = data!!.getSerializableExtra("studentship") as ClazzStudent
            studentships!!.remove(studentship)
            bindStudentAdapter()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds a fresh adapter each time instead of notifying the old one. Profiles are copied in
     * the same order as studentships, so click index i maps back to studentships[i].
     */
    private fun bindStudentAdapter() {
        val  studentProfiles = ArrayList<StudentProfile>()
        for (studentship in studentships!!) {
            studentProfiles!!.addAll(listOf<StudentProfile>(studentship!!.student))
        }

        val accountListAdapter = StudentListAdapter(studentProfiles, subscriptions!!, this)
        accountListView!!.setAdapter(accountListAdapter)
        accountListAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener({ baseQuickAdapter, view, i ->
            startActivityForResult<StudentDetailActivity>(REQUEST_CODE, "studentShip" to studentships!![i], "clazz" to clazz)
        }))
    }

    companion object {
        /**
         * Other screens read these values through the getters below and return them as result
         * codes.
         */
        private const val EDIT_REQUEST_CODE = 102
        private const val DELETE_REQUEST_CODE = 103
        private const val REQUEST_CODE = 0

        val deleteRequestCode: Int
            get() = DELETE_REQUEST_CODE
        val editRequestCode: Int
            get() = EDIT_REQUEST_CODE
    }

}
