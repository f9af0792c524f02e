/*
 * Lists teacherships grouped under a subject name. Each group row holds a nested
 * TeachershipAdapter, which gets the same selected targets and the same two callbacks, so
 * selection handling stays in the caller. Each subject name is drawn muted or primary depending on
 * whether the group matches the current selection.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.TeachershipInfo

class TeachershipGroupAdapter(
    teacherships: List<Pair<String, List<TeachershipInfo>>>,
    private val selectedTeacherships: List<PublishTarget>,
    private val selectedSubjectId: Long,
    private var onClazzSelected: (List<PublishTarget>, Int) -> Unit,
    private var onStudentSelected: (TeachershipInfo) -> Unit
) : BaseQuickAdapter<Pair<String, List<TeachershipInfo>>, BaseViewHolder>(
    R.layout.item_subject_teachership_recycle,
    teacherships
) {
    /**
     * Holds only the nested adapter of the most recently bound row, because each convert replaces
     * it.
     */
    lateinit var teachershipRecycleAdapter: TeachershipAdapter

    override fun convert(holder: BaseViewHolder, pair: Pair<String, List<TeachershipInfo>>) {
        holder.itemView.apply {
            val (first, second) = pair
            findViewById<TextView>(R.id.subject_item_name).also {
                it.text = first
                teachershipRecycleAdapter = TeachershipAdapter(
                    second,
                    selectedTeacherships,
                    selectedSubjectId,
                    onClazzSelected,
                    onStudentSelected
                )
                findViewById<RecyclerView>(R.id.subject_item_teachership_recycle).also { rv ->
                    rv.adapter = teachershipRecycleAdapter
                    rv.layoutManager = LinearLayoutManager(context)
                }

                // When selectedSubjectId is -1, the selected subject is taken from the first
                // selected target's name. With no selection, every name is primary. Otherwise the
                // first teachership's subjectId in the group is compared. For example, with id 5
                // selected, a group whose first teachership has subject 3 is muted.
                val subjectName = selectedTeacherships.firstOrNull()?.teachershipInfo?.teachership?.subjectName
                if (selectedSubjectId == -1L) {
                    if (subjectName != null && subjectName != first) {
                        it.setTextColor(ContextCompat.getColor(context, R.color.text_muted_color))
                    } else {
                        it.setTextColor(ContextCompat.getColor(context, R.color.title_primary_color))
                    }
                } else {
                    // first() throws if a group holds no teacherships.
                    if (second.first().teachership.subjectId != selectedSubjectId) {
                        it.setTextColor(ContextCompat.getColor(context, R.color.text_muted_color))
                    } else {
                        it.setTextColor(ContextCompat.getColor(context, R.color.title_primary_color))
                    }
                }
            }

            val dividerView = findViewById<View>(R.id.divider_view)
            // The divider is hidden under the last group. The check uses Pair equality with the
            // adapter's last data item.
            if (pair == data.last())
                dividerView.visibility = View.GONE
        }
    }

}
