/*
 * Lists the members of one class, either its teachers or its students as chosen by the isTeacher
 * extra, and reloads them on pull-to-refresh. Student data is kept in studentships. The add, edit
 * and remove screens report back through onActivityResult, which patches that list in place and
 * redraws it without a server round trip. Each redraw builds a new adapter whose row positions map
 * straight to studentships indexes. Clazz is the import alias of UserProfile.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.TeacherClazzTeacherships
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import androidx.recyclerview.widget.DividerItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivityForResult
import kotterknife.bindView
import java.util.Date

@ContentLayout(R.layout.activity_studentship_list)
class AccountListActivity : AuthenticatedActivity() , SwipeRefreshLayout.OnRefreshListener{
    val accountListView: RecyclerView by bindView(R.id.studentship_list)
    val createStudentButton: FloatingDraggableActionButton by bindView(R.id.studentship_add_student)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    /**
     * Local copy of the class's students. It is replaced wholesale on each load and patched by
     * onActivityResult, and its order is the row order shown.
     */
    var studentships: MutableList<ClazzStudent> = mutableListOf()
    /**
     * Set from the clazz extra in onSafeCreate; later uses apply !!, so loading before creation
     * would throw.
     */
    var clazz: Clazz? = null
        private set
    /**
     * Selects teacher or student list mode. This is separate from whether the signed-in account is
     * a teacher, which gates the add button.
     */
    private var isTeacher: Boolean = false

    /**
     * Every child screen is launched with request code 0, so the branches test resultCode instead.
     * Each branch requires data, since data!! throws when it is null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == AddStudentActivity.resultCode) {
            val student = data!!.getSerializableExtra("student") as StudentProfile
            val studentship = ClazzStudent()
            studentship.student = student
            studentship.joinedAt = Date()
            studentships.add(studentship)
            showStudents()
        }
        if (resultCode == requestEditCode) {
            val student = data!!.getSerializableExtra("student") as StudentProfile
            // Matched by student id; if no entry matches, nothing is replaced but the list is
            // still redrawn.
            val oldStudentship = studentships.firstOrNull{ it.student.id == student.id }
            if (oldStudentship != null) {
                oldStudentship.student = student
                studentships.set(studentships.indexOf(oldStudentship), oldStudentship)
            }
            showStudents()
        }
        if (resultCode == requestRemoveCode) {
            val oldStudentship = data!!.getSerializableExtra("studentship") as ClazzStudent
            // Removal relies on ClazzStudent equality with the deserialized copy; when no element
            // is equal, the list stays unchanged.
            studentships.remove(oldStudentship)
            showStudents()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRefresh() {
        loadData(isTeacher)
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        clazz = intent.getSerializableExtra("clazz") as Clazz
        isTeacher = intent.getBooleanExtra("isTeacher", false)
        val fmt = if (isTeacher) "" else ""
        setToolbarTitle(fmt)
        toolbar?.subtitle = ""
        accountListView.layoutManager = LinearLayoutManager(this)
        accountListView.addItemDecoration(DividerItemDecoration(this, 1))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the layout is attached, then runs it through the
        // same onRefresh path as a user pull.
        swipeRefreshLayout.post(Runnable{
            swipeRefreshLayout.setRefreshing(false)
            onRefresh()
        })
    }

    private fun loadData(isTeacher: Boolean) {
        if (isTeacher) {
            loadTeachers(clazz!!)
            createStudentButton.visibility = View.GONE
        } else {
            loadStudents(clazz!!)
            // 老师可以通过添加按钮添加学生
            if (getCurrentAccount().isTeacher) {
                createStudentButton.visibility = View.VISIBLE
                // The added student comes back through AddStudentActivity.resultCode rather than
                // the request code.
                createStudentButton.setOnClickListener { startActivityForResult(intentFor<AddStudentActivity>("clazz" to clazz!!), 0) }
            }
        }
    }

    private fun loadStudents(clazz: Clazz) {
        val request = ClazzStudentshipsRequest()
        request.setPath()
        request.setClazz(clazz.id)
        // Switching to the main thread before subscribing lets the callbacks touch views;
        // doAfterTerminate stops the spinner after either success or error.
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(Action { swipeRefreshLayout.setRefreshing(false) })
                .subscribe(Consumer<ArrayList<ClazzStudent>> { this.studentships = it; showStudents() }, Consumer<Throwable>{ this.showError(it) })
    }

    private fun loadTeachers(clazz: Clazz) {
        val request = TeacherClazzTeacherships()
        request.usePathTeacherships().setClazz(clazz.id)
        // Teacherships go straight to the adapter and are not kept, so onActivityResult changes
        // affect only the student list.
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(Action { swipeRefreshLayout.setRefreshing(false) })
                .subscribe(Consumer<ArrayList<Teachership>> { this@AccountListActivity.showTeachers(it)  }, Consumer<Throwable> { this.showError(it) })
    }

    private fun showStudents() {
        val students = studentships.map { it.student }
        val adapter = StudentListAdapter(students, arrayListOf(), this)
        accountListView.adapter = adapter
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // Rows mirror studentships in order, so tapping row 2 opens studentships[2]
                // together with the class.
                startActivityForResult<StudentDetailActivity>(0, "studentShip" to studentships[position], "clazz" to clazz!!)
            }
        })
        dismissCurrentDialog()
    }

    private fun showTeachers(teacherships: List<Teachership>) {
        val adapter = TeacherListAdapter(teacherships, this)
        accountListView.adapter = adapter
        dismissCurrentDialog()
    }

    companion object {

        /**
         * Compared against resultCode in onActivityResult, so child screens must finish with these
         * values as their result codes for edits and removals to show.
         */
        val requestEditCode = 102
        val requestRemoveCode = 103
    }

}
