/*
 * Shows a group's students as a selectable list and reports every change of selection to the
 * hosting GroupMainActivity. onLoadData reads the bundle written by newInstance, builds the
 * adapter in setupList, and wires the select-all, clear and per-item clicks. Each of these calls
 * submitSelection, which passes the adapter's current selection and the group to
 * bindSelectedCount. The same selectedStudents list instance is handed to the adapter, and onHide
 * empties it. The host must be a GroupMainActivity, because the cast in submitSelection throws
 * otherwise.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Group
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.BaseLeafFragment
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.io.Serializable

@ContentLayout(R.layout.fragment_student_workathon_group)
class GroupStudentsFragment : BaseLeafFragment() {

    val studentsListView by bindView<RecyclerView>(R.id.studentship_list)
    val selectAllStudentsButton by bindView<TextView>(R.id.studentship_total)
    val unselectAllStudentsButton by bindView<TextView>(R.id.studentship_total_cancel)
    val updateGroupButton by bindView<TextView>(R.id.studentship_total_count)

    private var clazzId = 0L
    lateinit var group: Group
    lateinit var selectStudentListAdapter: SelectStudentAdapter

    /**
     * Seeded from the "selectedStudents" argument and passed to the adapter as this same instance;
     * onHide clears it.
     */
    private val selectedStudents = arrayListOf<StudentProfile>()

    fun setupList() {
        val students = group.studentships.map { it.student }

        // The adapter is built from the students captured here, and handleItemClick indexes that
        // same list, so the two must stay in the same order.
        selectStudentListAdapter = SelectStudentAdapter(students, this.selectedStudents)
        studentsListView.adapter = selectStudentListAdapter
        studentsListView.layoutManager = LinearLayoutManager(userBaseActivity)
        selectStudentListAdapter.notifyItemRangeChanged(0, students.size)

        selectAllStudentsButton.setOnClickListener {
            replaceSelectedStudents(students)
        }
        unselectAllStudentsButton.setOnClickListener {
            onUnselectAllClick()
        }
        selectStudentListAdapter.setOnItemClickListener { _, _, i ->
            handleItemClick(i, students)
        }
    }

    /**
     * Takes the clicked position as an index into students; for example, position 2 toggles the
     * third student of group.studentships.
     */
    private fun handleItemClick(position: Int, students: List<StudentProfile>) {
        val student = students[position]
        selectStudentListAdapter.toggleStudent(student)
        submitSelection()
    }

    private fun onUnselectAllClick() {
        selectStudentListAdapter.clearSelection()
        submitSelection()
    }

    private fun submitSelection() {
        val list = selectStudentListAdapter.getSelectedStudents()
        val mainActivity = activity as GroupMainActivity
        mainActivity.bindSelectedCount(list, group)
    }

    private fun replaceSelectedStudents(students: List<StudentProfile>) {
        selectStudentListAdapter.setSelectedStudents(students)
        submitSelection()
    }

    /**
     * Uses GroupMainActivity.RESULT_UPDATE as the request code for the edit screen's result.
     */
    private fun openGroupEditor() {
        val params = arrayOf(
                "clazzId" to clazzId,
                "group" to group)
        startActivityForResult(userBaseActivity.intentFor<GroupEditActivity>(*params), GroupMainActivity.RESULT_UPDATE)
    }

    /**
     * Re-sends the selection each time the fragment is shown, so the activity's count matches this
     * group's list.
     */
    override fun onShow() {
        submitSelection()
        super.onShow()
    }

    override fun onHide() {
        super.onHide()
        selectedStudents.clear()
        selectStudentListAdapter.notifyDataSetChanged()
    }

    override fun onLoadData() {
        clazzId = arguments!!.getLong("clazzId", 0L)
        group = arguments!!.getSerializable("group") as Group
        val selectedTeachership = arguments!!.getSerializable("selectedTeachership") as? Teachership
        // The hard cast throws if the argument is missing, so newInstance must always have stored
        // a list.
        selectedStudents.addAll(arguments!!.getSerializable("selectedStudents") as ArrayList<StudentProfile>)

        this.setupList()
        // A group with id 0 has no editor button.
        if (group.id == 0L) {
            updateGroupButton.visibility = View.GONE
        } else {
            updateGroupButton.visibility = View.VISIBLE
        }
        updateGroupButton.setOnClickListener {
            openGroupEditor()
        }
    }


    companion object Factory {
        /**
         * The cast to Serializable throws ClassCastException if the list passed in does not
         * implement Serializable.
         */
        fun newInstance(clazzId: Long, group: Group, selectStudents: List<StudentProfile>, selectedTeachership: Teachership?) = GroupStudentsFragment().apply {
            arguments = bundleOf(
                    "clazzId" to clazzId,
                    "group" to group,
                    "selectedStudents" to selectStudents as Serializable,
                    "selectedTeachership" to selectedTeachership
            )
        }
    }

}
