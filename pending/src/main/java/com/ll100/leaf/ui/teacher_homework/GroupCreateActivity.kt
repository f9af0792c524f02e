/*
 * Creates a new student group for one class. onCreateContent takes the class from the intent and
 * loads its students; once they arrive, bindStudents preselects all of them, fills the list and
 * only then attaches the row, select-all and create-button listeners. Each toggle redraws the
 * select-all icons and the count. triggerCreateGroup checks the name and selection, posts them,
 * and hands the created group back as the activity result.
 */
package com.ll100.leaf.ui.teacher_homework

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
import com.ll100.leaf.base.showToast
import com.ll100.leaf.client.ClazzStudentsRequest
import com.ll100.leaf.client.GroupCreateRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.Group
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

@ContentLayout(R.layout.activity_new_clazz_group)
class GroupCreateActivity : BaseActivity() {

    /**
     * Set from the "clazz" extra in onCreateContent before loadStudents uses it; a missing or
     * wrong extra fails the cast there.
     */
    lateinit var clazz: Clazz
    lateinit var selectStudentShipListAdapter: SelectStudentShipListAdapter

    val studentsListView: ListView by bindView(R.id.new_group_list)
    val studentshipAllSelectLayout: RelativeLayout by bindView(R.id.new_group_title)
    val studentSelected: TextView by bindView(R.id.studentship_selected)
    val studentAllSelected: ImageView by bindView(R.id.teacher_checked_student_item_icon)
    val studentUnSelected: ImageView by bindView(R.id.teacher_unchecked_student_item_icon)
    val groupName: EditText by bindView(R.id.new_group_name)
    val floatingDraggableActionButton: FloatingDraggableActionButton by bindView(R.id.studentship_add_group_float)

    private var students = arrayListOf<ClazzStudent>()
    /**
     * Given to the adapter as its selection list and read by triggerCreateGroup, so it holds the
     * students that will be posted.
     */
    private var selectedStudents = arrayListOf<ClazzStudent>()

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        setToolbarTitle("新建分组")
        clazz = intent.extras.getSerializable("clazz") as Clazz
        loadStudents()
    }

    private fun loadStudents() {
        sendRequest(ClazzStudentsRequest().apply {
            // The request path is scoped to this class.
            getPath().withClazz(clazz)
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ArrayList<ClazzStudent>> {
                    bindStudents(it)
                }, Consumer<Throwable> {
                    showError(it)
                })
    }

    private fun bindStudents(it: ArrayList<ClazzStudent>) {
        students = it
        // Every loaded student starts out selected, so the screen opens in the all-selected state.
        selectedStudents.addAll(it)
        selectStudentShipListAdapter = SelectStudentShipListAdapter(it, selectedStudents)
        studentsListView.adapter = selectStudentShipListAdapter
        studentsListView.setOnItemClickListener { _, _, position, _ -> toggleStudent(position, it) }
        studentshipAllSelectLayout.setOnClickListener { _ -> toggleAllStudents(it) }
        // Listeners are attached only after the students load, so taps before that do nothing.
        floatingDraggableActionButton.setOnClickListener { triggerCreateGroup() }
        updateSelectionState(it)
    }

    private fun toggleStudent(position: Int, it: List<ClazzStudent>) {
        // position indexes the same list given to the adapter, so it maps straight to the tapped
        // student.
        selectStudentShipListAdapter.toggle(it[position])
        updateSelectionState(it)
    }

    private fun toggleAllStudents(it: List<ClazzStudent>) {
        // The selection is reset through the adapter with the full student list, then the header
        // is redrawn.
        selectStudentShipListAdapter.setStudentship(it)
        updateSelectionState(it)
    }

    private fun updateSelectionState(students: List<ClazzStudent>) {
        // A selected count equal to the class size shows the checked icon, otherwise the unchecked
        // one; for 3 of 5 selected the unchecked icon shows and the label reads 已选中 3 / 5人.
        if (selectStudentShipListAdapter.getStudentship().size == students.size) {
            studentAllSelected.visibility = View.VISIBLE
            studentUnSelected.visibility = View.INVISIBLE
        } else {
            studentAllSelected.visibility = View.INVISIBLE
            studentUnSelected.visibility = View.VISIBLE
        }
        this.studentSelected.text = "已选中 ${selectStudentShipListAdapter.getStudentship().size} / ${students.size}人"
    }

    private fun triggerCreateGroup() {
        // Progress is shown before validation, so each early return below has to hide it again.
        showProgress("正在创建")
        var groupName = groupName.text.toString()
        var students = selectedStudents
        // An empty name or an empty selection stops here with a toast, hides the progress again,
        // and no request is sent.
        if (groupName.isEmpty()) {
            hideProgress()
            showToast(this, "分组名不能为空")
            return
        }
        if (students.isEmpty()) {
            hideProgress()
            showToast(this, "学生不能为空")
            return
        }
        // Posts the class, the name as typed and the ids of the selected students.
        sendRequest(GroupCreateRequest().apply {
            getPostForm()
                    .withClazz(clazz)
                    .withName(groupName)
                    .withStudentIds(students.map { it.getId() })
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Group> {
            hideProgress()
            returnGroupResult(it)
        }, Consumer<Throwable> {
            showError(it)
        })
    }

    private fun returnGroupResult(group: Group) {
        val returnIntent = Intent()
        returnIntent.putExtra("group", group)
        // The group goes back under the "group" extra with GroupMainActivity.refreshResultCode as
        // the result code, then the screen closes.
        setResult(GroupMainActivity.refreshResultCode, returnIntent)
        finish()
    }

}
