/*
 * Summarizes a homework's progress and sets the state of its publish button. updateStatus counts
 * finished, checked and confirmed papers and renders them through buildStatusText into one line,
 * with the numbers in the teacher theme color. It then picks the button's label and enabled state
 * from those counts and from the answer sheets' pending questions.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.HomeworkPaperStatistic
import kotterknife.bindView

class TeacherWorkoutFooterSection : RelativeLayout {
    val publishedInfoText: TextView by bindView(R.id.speakable_records_size_text)
    val publishButton: TextView by bindView(R.id.homework_redo_button)

    /**
     * Only the XML constructor exists. It inflates the section layout into this view so the lazily
     * bound TextViews can be found.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.section_teacher_workout, this)
    }

    /**
     * For example, submitted 12, total 30 and reviewed 9 give "已完成 12 / 30 人，待批改 3 人", with "12 /
     * 30 " and "3 " colored.
     */
    private fun buildStatusText(submitted: Int, total: Int, reviewed: Int): SpannableStringBuilder {
        var text: SpannableStringBuilder = SpannableStringBuilder("已完成 ")
        val spannableString: SpannableString = SpannableString("$submitted / $total ")
        spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.teacher_theme)), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.append(spannableString)
        text.append("人，待批改 ")
        val spannableString2: SpannableString = SpannableString("${submitted - reviewed} ")
        spannableString2.setSpan(ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.teacher_theme)), 0, spannableString2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.append(spannableString2)
        text.append("人")
        return text
    }

    fun updateStatus(homeworkPapers: List<HomeworkPaperStatistic>?, answerSheets: List<AnswerSheet>, workathoners: List<ClassStudent>) {
        val completedStudents = homeworkPapers?.filter { it.isFinished() }
        val checkedStudents = homeworkPapers?.filter { it.isChecked() }
        val confirmedStudents = homeworkPapers?.filter { it.isConfirmed() }

        // A null paper list counts as zero for all three, which leaves the button disabled with
        // the label "批阅".
        val completedCount = completedStudents?.size ?: 0
        val checkedCount = checkedStudents?.size ?: 0
        val confirmedCount = confirmedStudents?.size ?: 0

        // The pending number shown is finished minus confirmed, and checkedCount is used only for
        // the button.
        val text = buildStatusText(completedCount, workathoners.size, confirmedCount)
        publishedInfoText.text = text

        val uncheckedSheets = answerSheets.filter { it.pendingQuestionsCount > 0 }
        val uncheckedCount = uncheckedSheets.size

        if (completedCount == 0) {
            publishButton.isEnabled = false
            publishButton.text = "批阅"
        } else if (confirmedCount == checkedCount && checkedCount == completedCount) {
            publishButton.isEnabled = false
            publishButton.text = "已批阅"
        } else {
            publishButton.isEnabled = true
            if (uncheckedCount > 0) {
                publishButton.text = "批改"
            } else {
                publishButton.text = "批阅"
            }
        }
    }
}
