/*
 * Edits an existing group of one class. The group and the class id come from the intent extras,
 * the class's students are loaded, and the list is shown with the group's current members
 * preselected. The button sends the edited name and the adapter's selected students as an update.
 * The toolbar action first asks for confirmation and then deletes the group. Both paths end in
 * returnResult, which puts the group into the result intent with an update or delete code and
 * closes the screen. As with creation, the list and button listeners are wired only after the
 * students arrive.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.DeleteGroupRequest
import com.ll100.leaf.client.GroupUpdateRequest
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.Group
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_new_clazz_group)
class GroupEditActivity : AuthenticatedActivity() {

    val studentshipsRecycle: RecyclerView by bindView(R.id.new_group_list)
    val groupNameEditText: TextInputEditText by bindView(R.id.new_group_name_et)
    val groupNameLayout: TextInputLayout by bindView(R.id.new_group_name_layout)
    val studentSelectedButton: MaterialButton by bindView(R.id.clazz_selected_button)
    lateinit var selectStudentShipListAdapter: StudentSelectAdapter
    private var clazzId: Long = 0
    /**
     * Assigned from the serializable extra. The cast throws if the "group" extra is missing or
     * holds another type.
     */
    lateinit var group: Group

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("编辑分组")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The menu action only opens a confirmation dialog; deletion itself starts from that
        // dialog's positive button.
        setMenuAction("删除分组") { confirmDeleteGroup() }

        val extras = intent.extras!!
        this.group = extras.getSerializable("group") as Group
        this.clazzId = extras.getLong("clazzId", 0L)

        groupNameEditText.setText(group.name)
        groupNameEditText.requestFocus()

        loadStudentShips()
    }

    private fun deleteGroup() {
        showProgress("正在删除")
        val request = DeleteGroupRequest()
        request.usePath()
        request.setClazzId(clazzId)
        request.setGroup(group)
        // dismissCurrentDialog runs through doAfterTerminate for both success and error, so the progress dialog
        // closes whichever way the request ends.
        this.request(request).observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { dismissCurrentDialog() }
                .subscribe({ b -> returnResult(GroupMainActivity.RESULT_DELETE) }, { e -> showError(e) })
    }

    /**
     * For an update, this.group is the server's reply, because updateGroup assigns it before
     * calling here. For a delete, it is the group exactly as it was received.
     */
    private fun returnResult(action: Int) {
        val intent = Intent()
        intent.putExtra("group", group)
        setResult(action, intent)
        finish()
    }


    private fun setupStudentShips(b: ArrayList<ClazzStudent>) {
        val selectedStudentShips = this.group.studentships
        // Membership is tested with contains, so it depends on how ClazzStudent defines equality.
        // The result keeps the order of b, and group members that are missing from b are not
        // selected.
        val students = b.filterTo(ArrayList()) { selectedStudentShips.contains(it) }
        selectStudentShipListAdapter = StudentSelectAdapter(b, students)

        studentshipsRecycle.adapter = selectStudentShipListAdapter
        studentshipsRecycle.layoutManager = LinearLayoutManager(this)

        studentSelectedButton.setOnClickListener { view -> updateGroup() }
        // The position indexes b, which is the same list the adapter shows as rows.
        selectStudentShipListAdapter.setOnItemClickListener { adapter, view, position -> selectStudentShip(position, b) }
    }

    private fun confirmDeleteGroup() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        // Because the dialog is not cancelable, only its two buttons close it. The negative button
        // closes it and does nothing else.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setMessage("是否确定删除该分组")
        alertDialogBuilder.setPositiveButton("确定") { dialogInterface, i -> deleteGroup() }
        alertDialogBuilder.setNegativeButton("取消") { dialogInterface, i -> }
        showBuilderDialog(alertDialogBuilder)
    }

    private fun loadStudentShips() {
        val request = ClazzStudentshipsRequest()
        request.setPath()
        request.setClazz(clazzId)
        this.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ b ->
            setupStudentShips(b)
        }, { e ->
            showError(e)
        })
    }

    private fun selectStudentShip(position: Int, studentships: List<ClazzStudent>) {
        selectStudentShipListAdapter.toggleStudent(studentships[position])
    }

    private fun updateGroup() {
        showProgress("正在修改")
        // The selection is read back from the adapter rather than from a list kept by this
        // activity.
        val students = selectStudentShipListAdapter.selectedStudents
        val string = groupNameEditText.text.toString()
        val request = GroupUpdateRequest()
        request.setGroupPath()
        request.setClazzId(clazzId)
        request.setGroup(group)
        request.setName(string)
        // Only the ids of the selected students are sent.
        request.addStudentshipIds(students.map { it.id }.toMutableList())
        this.request(request).observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { dismissCurrentDialog() }.subscribe({ b ->
                    this.group = b
                    returnResult(GroupMainActivity.RESULT_UPDATE)
                }, { e ->
                    showError(e)
                })
    }
}
