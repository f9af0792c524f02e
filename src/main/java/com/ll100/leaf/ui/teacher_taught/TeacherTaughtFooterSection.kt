/*
 * A footer view that inflates section_teacher_taught into itself and reports in publishedInfoText
 * whether the courseware has been assigned. setPublishedInfo only tells an empty list from a
 * non-empty one. updatePublishedInfo also reports a partly assigned state.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareDetail
import kotterknife.bindView

class TeacherTaughtFooterSection(
        context: Context?,
        attrs: AttributeSet?
        ): RelativeLayout(context, attrs) {

    val publishedInfoText: TextView by bindView(R.id.speakable_records_size_text)
    val startTestingTextView: TextView by bindView(R.id.homework_redo_text)
    val publishButton: TextView by bindView(R.id.homework_redo_button)
    val redoInfoLayout: LinearLayout by bindView(R.id.info_layout)


    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.section_teacher_taught, this)
    }

    fun setPublishedInfo(homeworks: List<CoursewareDetail>) {
        publishedInfoText.text = if (homeworks.isNotEmpty()) "您已布置过该作业" else "您尚未布置过该作业"
    }


    /**
     * Example: two entries that both have partition ids give the partial message. If either one
     * has a null partition id, the full message shows. An empty list gives "not yet assigned".
     */
    fun updatePublishedInfo(homeworks: List<CoursewareDetail>) {
        // Any homework without a partition counts as fully published
        publishedInfoText.text = if (homeworks.any { it.testPaperPartitionId == null }) "您已布置过该作业" else {
            if (homeworks.isNotEmpty()) "您已部分布置过该作业" else "您尚未布置过该作业"
        }

    }

}
