/*
 * A RelativeLayout section that inflates its own layout and fills the estimate-time text view from
 * a courseware, a whole test paper or one partition of a test paper. The views are bound lazily by
 * id, so they can only be read after init has inflated section_homework_start into this view.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.DateFormatUtils
import kotterknife.bindView

class HomeworkStartSection(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    val startButton: MaterialButton by bindView(R.id.homework_start_button)
    val remindInfoTextView: TextView by bindView(R.id.speakable_records_size_text)
    val estimateTimeTextView: TextView by bindView(R.id.homework_redo_text)
    val infoSection: LinearLayout by bindView(R.id.info_layout)

    init {
        inflate(context, R.layout.section_homework_start, this)
    }

    fun showCoursewareEstimateTime(courseware: Courseware) {
        val estimateTimeString = DateFormatUtils.formatMinuteSecondChinese(courseware.estimateTime.toLong())

        estimateTimeTextView.text = "预估时间 $estimateTimeString"
    }

    fun showHomeworkEstimateTime(testPaper: TestPaper, homework: CoursewareDetail) {
        val testPaperPartitionId = homework.testPaperPartitionId

        // When the homework names a partition, that partition's estimate time is shown instead of
        // the whole paper's; the id must match one of testPaper.partitions, since the !! throws
        // when none does.
        if (testPaperPartitionId != null) {
            val partition = testPaper.partitions.firstOrNull { it.id == testPaperPartitionId }!!

            estimateTimeTextView.text = "预估时间 " + DateFormatUtils.formatMinuteSecondChinese(partition.estimateTime.toLong())
        }
        else {
            estimateTimeTextView.text = "预估时间 " + DateFormatUtils.formatMinuteSecondChinese(testPaper.estimateTime.toLong())
        }
    }
}
