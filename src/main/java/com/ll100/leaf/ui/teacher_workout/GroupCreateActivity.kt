/*
 * Lets a teacher create a new group for one class. It reads the class id from the launching
 * intent, loads that class's students and shows them in a selectable list. When the button is
 * pressed, it sends the group name and the chosen student ids to the server. All loaded students
 * are copied into studentShips before the adapter is built, so every student starts out in the
 * selection. The list's click listener and the submit button are wired only after the student
 * request succeeds. On success, the created group is returned to the caller as the activity
 * result.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.CreateGroupRequest
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.Group
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_new_clazz_group)
class GroupCreateActivity : AuthenticatedActivity() {
    /**
     * Created only in setupStudentsList, so reading it before the students have loaded throws an
     * uninitialized-property error.
     */
    lateinit var selectStudentShipListAdapter: StudentSelectAdapter
    val studentsListView: RecyclerView by bindView(R.id.new_group_list)
    val groupNameEditText: TextInputEditText by bindView(R.id.new_group_name_et)
    val studentSelectedButton: MaterialButton by bindView(R.id.clazz_selected_button)
    /**
     * Stays 0 when the intent carries no "clazzId" extra.
     */
    private var clazzId: Long = 0
    // Students for the new group; also handed to the list adapter as its selection
    private var studentShips = ArrayList<ClazzStudent>()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setToolbarTitle("新建分组")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The non-null assertion throws if the activity was started without any extras.
        val extras = intent.extras!!
        this.clazzId = extras.getLong("clazzId", 0L)

        loadStudentShips()
    }

    private fun loadStudentShips() {
        val request = ClazzStudentshipsRequest()
        request.setPath()
        request.setClazz(clazzId)
        // Results are observed on the main thread because setupStudentsList touches views.
        this.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ b ->
            setupStudentsList(b)
        }, { e ->
            showError(e)
        })
    }


    /**
     * The position indexes the same list the adapter was built from, so a tapped row maps directly
     * to its student.
     */
    private fun selectStudentShip(position: Int, studentships: List<ClazzStudent>) {
        selectStudentShipListAdapter.toggleStudent(studentships[position])
    }

    /**
     * The name is checked before the selection. Either check stops before any request is built.
     */
    private fun createGroup() {
        showProgress("正在创建")
        val name = groupNameEditText.text.toString()
        val students = studentShips
        if (name.isEmpty()) {
            showAlertDialog("分组名不能为空")
            return
        }
        if (students.isEmpty()) {
            showAlertDialog("学生不能为空")
            return
        }

        val request = CreateGroupRequest()
        // Only the student ids are sent, not the full student objects.
        val studentShipIds = students.map { it.id }
        request.usePath()
        request.setClazzId(clazzId)
        request.setName(name)
        request.setStudentshipIds(studentShipIds)
        this.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ b ->
            dismissCurrentDialog()
            returnGroupResult(b)
        }, { e ->
            showError(e)
        })
    }

    /**
     * The caller reads the "group" extra together with RESULT_CREATE, and finish then closes this
     * screen.
     */
    private fun returnGroupResult(group: Group) {
        val intent = Intent()
        intent.putExtra("group", group)
        setResult(GroupMainActivity.RESULT_CREATE, intent)
        finish()
    }

    /**
     * The list b serves as the row list, and a copy of it made with addAll serves as the initial
     * selection. Because these are separate list objects, changing the selection does not change
     * the rows.
     */
    private fun setupStudentsList(b: ArrayList<ClazzStudent>) {
        studentShips.addAll(b)
        selectStudentShipListAdapter = StudentSelectAdapter(b, studentShips)
        studentsListView.adapter = selectStudentShipListAdapter
        studentsListView.layoutManager = LinearLayoutManager(this)
        selectStudentShipListAdapter.setOnItemClickListener { adapter, view, position -> selectStudentShip(position, b) }
        studentSelectedButton.setOnClickListener { view -> createGroup() }
    }
}
