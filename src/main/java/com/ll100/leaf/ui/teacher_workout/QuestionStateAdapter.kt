/*
 * Lists students for a single question, marking each student's answer as right or wrong and
 * reporting taps. The label is chosen by summing the scores of the student's answer inputs for
 * this question and comparing the total with the question's full score. Each tap passes the
 * student's answer sheet and the student back through the click action.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.utils.add2

import org.apache.commons.math3.fraction.BigFraction

/**
 * Each student in the list must have an answer sheet in the checked sheets, matched by student id.
 */
class QuestionStateAdapter(
    private val workathoners: List<ClassStudent>,
    private val checkedQuestionAnswerSheets: List<AnswerSheet>,
    private val context: Context,
    private val questionEntry: PaperItem,
    val clickAction: (AnswerSheet, ClassStudent) -> Unit
) : RecyclerView.Adapter<QuestionStateAdapter.QuestionStateViewHolder>() {

    inner class QuestionStateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.teacher_publish_clazz_item_title)
        val stateTextView: TextView = itemView.findViewById(R.id.question_state_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): QuestionStateViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.question_state_recycle_item, parent, false)

        return QuestionStateViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: QuestionStateViewHolder, i: Int) {
        val student = workathoners[i]
        holder.titleTextView.text = student.student.name
        // The non-null assertion throws if no sheet carries this student's id. The first match
        // wins when there are duplicates.
        val checkedAnswerSheet = checkedQuestionAnswerSheets.firstOrNull { it.studentId == student.student.id }!!
        // One question can have several answer inputs, so all inputs with this question id are
        // gathered before scoring.
        val questionAnswerInputs = checkedAnswerSheet.answerInputs.filter { it.questionId == questionEntry.questionId }
        // The running total starts at zero and each input score is folded in with add2. A null
        // score counts as zero.
        var studentScore = BigFraction.ZERO
            questionAnswerInputs.forEach {
                studentScore = studentScore.add2(it.score ?: BigFraction.ZERO)
            }
        // Only an exact match with the full score gets the correct label. For a question worth 3,
        // inputs scoring 2 and 1 sum to 3 and show correct; a single input scoring 2 shows wrong.
        if (questionEntry.questionScore == studentScore) {
            holder.stateTextView.text = "正确"
            holder.stateTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
        } else {
            holder.stateTextView.text = "错误"
            holder.stateTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
        }

        holder.itemView.setOnClickListener { clickAction(checkedAnswerSheet, student) }
    }

    override fun getItemCount(): Int {
        return workathoners.size
    }

}
