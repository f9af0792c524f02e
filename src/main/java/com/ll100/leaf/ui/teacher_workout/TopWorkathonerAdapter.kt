/*
 * Fills rows of a ranking share list with each student's name, accuracy percentage and an overdue
 * label. The data comes from the paper statistic whose workathonerId matches the student id, and
 * the divider under the final row is hidden.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TopWorkathonerAdapter(private val workathoners: List<ClassStudent>, private val homeworkPapers: List<HomeworkPaperStatistic>, totalScore: String) :
        BaseQuickAdapter<ClassStudent, BaseViewHolder>(R.layout.item_share_top, workathoners) {

    override fun convert(holder: BaseViewHolder, workathoner: ClassStudent) {
        val itemView = holder.itemView
        itemView.findViewById<TextView>(R.id.student_name_text).text = workathoner.student.name

        // Every listed student must have a matching paper; with none, the non-null assertion
        // throws.
        val homeworkPaper = homeworkPapers.find { it.workathonerId == workathoner.id }!!
        val accuracyTextView = itemView.findViewById<TextView>(R.id.student_score_text)
        // Without a score the text is cleared.
        if (homeworkPaper.score != null) {
            // Shown with one decimal in the default locale, so accuracy 92.46 gives "92.5%".
            val accuracyPercent = String.format("%.1f", homeworkPaper.accuracy)
            accuracyTextView.text = "${accuracyPercent}%"
        } else {
            accuracyTextView.text = ""
        }

        val overdueTextView = itemView.findViewById<TextView>(R.id.workathoner_item_overdue)
        if(homeworkPaper.overdue){
            overdueTextView.visibility = View.VISIBLE
        } else {
            overdueTextView.visibility = View.GONE
        }

        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        // This uses equals rather than an identity check, so an equal copy of the final element
        // also loses its divider.
        if(workathoner == data.last()){
            dividerView.visibility = View.GONE
        }
    }

}
