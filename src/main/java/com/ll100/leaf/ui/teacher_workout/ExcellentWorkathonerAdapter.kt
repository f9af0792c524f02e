/*
 * Fills rows of a share list with a student's name and accuracy percentage. Each student's paper
 * statistic is found by matching workathonerId to the student id, and the divider under the final
 * row is hidden.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ExcellentWorkathonerAdapter(private val workathoners: List<ClassStudent>, private val homeworkPapers: List<HomeworkPaperStatistic>) :
    BaseQuickAdapter<ClassStudent, BaseViewHolder>(R.layout.item_share_excellent, workathoners) {

    override fun convert(holder: BaseViewHolder, workathoner: ClassStudent) {
        val itemView = holder.itemView
        itemView.findViewById<TextView>(R.id.student_name_text).text = workathoner.student.name

        val homeworkPaper = homeworkPapers.find { it.workathonerId == workathoner.id}
        val accuracyTextView = itemView.findViewById<TextView>(R.id.student_score_text)
        // With no matching paper or no score, the score text is cleared.
        if (homeworkPaper?.score != null) {
            // The score decides this branch, but accuracy is what is shown, with one decimal in
            // the default locale: 92.46 gives "92.5%".
            val accuracyPercent = String.format("%.1f", homeworkPaper.accuracy)
            accuracyTextView.text = "${accuracyPercent}%"
        } else {
            accuracyTextView.text = ""
        }

        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        // This compares by reference, so the last row is recognised only when the bound object is
        // the same instance as the data list's final element.
        if(workathoner === data.last()){
            dividerView.visibility = View.GONE
        }
    }
}
