/*
 * Lets a teacher edit an existing group of a class. The group and class come from the launching
 * intent, the class's students are loaded, and they are shown in a selectable list with the
 * group's current members already checked. Each toggle or select-all goes through
 * SelectStudentShipListAdapter and then refreshes the header count and the all-selected icon. The
 * floating button sends the new name and the selected student ids, and the toolbar button deletes
 * the group after a confirmation. Either success returns GroupMainActivity.refreshResultCode so
 * the caller reloads its groups.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.ClazzStudentsRequest
import com.ll100.leaf.client.GroupDeleteRequest
import com.ll100.leaf.client.GroupUpdateRequest
import com.ll100.leaf.model.Group
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@ContentLayout(R.layout.activity_new_clazz_group)
class GroupEditActivity : BaseActivity() {

    /**
     * Taken from the "group" extra; it supplies the name shown for editing and the members that
     * start checked once the students load.
     */
    lateinit var group: Group

    val studentsListView: ListView by bindView(R.id.new_group_list)
    val studentshipAllSelectLayout: RelativeLayout by bindView(R.id.new_group_title)
    val studentSelected: TextView by bindView(R.id.studentship_selected)
    val studentAllSelected: ImageView by bindView(R.id.teacher_checked_student_item_icon)
    val studentUnSelected: ImageView by bindView(R.id.teacher_unchecked_student_item_icon)
    val groupName: EditText by bindView(R.id.new_group_name)
    val floatingDraggableActionButton: FloatingDraggableActionButton by bindView(R.id.studentship_add_group_float)

    lateinit var clazz: Clazz
    lateinit var selectStudentShipListAdapter: SelectStudentShipListAdapter
    private var students = arrayListOf<ClazzStudent>()

    override fun initActivity(savedInstanceState: Bundle?) {
        super.initActivity(savedInstanceState)

        setToolbarTitle("编辑分组")
        setRightButton("删除分组", View.OnClickListener { showDeleteDialog() })

        // Both values are read before loadStudents runs, because every request built here needs
        // clazz, and update and delete also need group.
        group = intent.extras.getSerializable("group") as Group
        clazz = intent.extras.getSerializable("clazz") as Clazz
        groupName.setText(group.name)

        // The list, its adapter and the click handlers for the button and the header are only
        // attached in bindStudents, after this request succeeds.
        loadStudents()
    }

    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(this)
        // With cancel disabled, the dialog closes only through one of its two buttons, and only
        // the positive one deletes.
        builder.setCancelable(false)
        builder.setMessage("是否确定删除该分组")
        builder.setPositiveButton("确定") { dialog, id ->
            deleteGroupConfirmed()
        }
        builder.setNegativeButton("取消") { dialog, id -> }
        showAlertDialog(builder)
    }

    private fun deleteGroupConfirmed() {
        showProgress("正在删除")

        val request = GroupDeleteRequest()
        request.defaults().clazz(clazz).group(group)
        send(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    finishWithResult()
                }, {
                    // The progress is hidden on failure so the screen stays usable; on success
                    // finishWithResult hides it instead.
                    hideProgress()
                    handleError(it)
                })
    }

    private fun loadStudents() {
        val request = ClazzStudentsRequest()
        request.defaults().clazz(clazz)
        send(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    bindStudents(it)
                }, {
                    handleError(it)
                })
    }

    /**
     * The list passed here is the one the adapter shows, so item positions index it directly. For
     * example, a class of 30 with 5 members already in the group starts at "5 / 30".
     */
    private fun bindStudents(students: ArrayList<ClazzStudent>) {
        this.students = students

        val groupStudents = group.students
        // A student starts checked when its student value is contained in group.students, compared
        // with equals.
        val checked = students.filter { groupStudents.contains(it.student) } as MutableList<ClazzStudent>

        selectStudentShipListAdapter = SelectStudentShipListAdapter(students, checked)
        studentsListView.adapter = selectStudentShipListAdapter

        floatingDraggableActionButton.setOnClickListener { updateGroup() }
        studentsListView.setOnItemClickListener { adapterView, view, i, l -> toggleStudent(i, students) }
        studentshipAllSelectLayout.setOnClickListener { selectAll(students) }

        updateSelectedCount(students)
    }

    private fun updateGroup() {
        showProgress("正在修改")

        // Read at submit time, so it reflects every toggle and select-all made since binding.
        val students = selectStudentShipListAdapter.selected()

        val request = GroupUpdateRequest()
        // The name is sent exactly as typed, and the members are sent as the ids of the selected
        // ClazzStudent entries.
        request.defaults().clazz(clazz).group(group).name(groupName.text.toString()).studentIds(students.map { it.id })
        send(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    finishWithResult()
                }, {
                    hideProgress()
                    handleError(it)
                })
    }

    private fun toggleStudent(i: Int, students: List<ClazzStudent>) {
        val student = students[i]
        selectStudentShipListAdapter.toggle(student)
        updateSelectedCount(students)
    }

    private fun selectAll(students: List<ClazzStudent>) {
        selectStudentShipListAdapter.selectAll(students)
        updateSelectedCount(students)
    }

    private fun updateSelectedCount(students: List<ClazzStudent>) {
        // The checked icon shows only when the selected count equals the list size. With no
        // students, 0 equals 0, so it shows as all selected.
        if (selectStudentShipListAdapter.selected().size == students.size) {
            studentAllSelected.visibility = View.VISIBLE
            studentUnSelected.visibility = View.INVISIBLE
        } else {
            studentAllSelected.visibility = View.INVISIBLE
            studentUnSelected.visibility = View.VISIBLE
        }
        // For example, 12 of 30 selected reads "已选中 12 / 30人".
        studentSelected.text = "已选中 " + selectStudentShipListAdapter.selected().size + " / " + students.size + '人'
    }

    private fun finishWithResult() {
        hideProgress()

        val intent = Intent()
        // The intent carries no data; GroupMainActivity reloads its groups when it sees this code.
        setResult(GroupMainActivity.refreshResultCode, intent)
        finish()
    }

}
