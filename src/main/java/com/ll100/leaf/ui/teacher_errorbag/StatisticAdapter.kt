package com.ll100.leaf.ui.teacher_errorbag

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestableAnswerStore

/**
 * One row per wrong question of the class: its number, the question rendered with the correct
 * answers, the class and school wrong rates (percent values) and the courseware it came from.
 */
class StatisticAdapter(statistics: List<QuestionStatistic>, val userBaseActivity: AuthenticatedActivity) :
        BaseQuickAdapter<QuestionStatistic, BaseViewHolder>(R.layout.item_teacher_errorbag_statistic, statistics) {

    override fun convert(holder: BaseViewHolder, statistic: QuestionStatistic) {
        val itemView = holder.itemView
        itemView.findViewById<TextView>(R.id.statistic_index).text = "第${holder.adapterPosition + 1}题"
        itemView.findViewById<TextView>(R.id.statistic_clazz_wrong).text =
                "班级错误率: ${statistic.clazzWrongPercent.toPlainString()}% (${statistic.clazzWrongCount}/${statistic.clazzTotalCount})"
        itemView.findViewById<TextView>(R.id.statistic_school_wrong).text =
                "全校错误率: ${statistic.schoolQuestionStatistic.schoolWrongPercent.toPlainString()}%"
        itemView.findViewById<TextView>(R.id.statistic_courseware).text = statistic.courseware.name

        val content = itemView.findViewById<LinearLayout>(R.id.content_layout)
        // Recycled rows keep the previous question's views, so they are cleared first.
        content.removeAllViews()
        // Posted so the measured width is known when the question text is laid out.
        content.post {
            val question = statistic.question
            val contentLayout = ContentLayout(mContext, null)
            contentLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The correct inputs are filled in, so the question shows its right answers.
            val answerStore = TestableAnswerStore()
            answerStore.indexAnswers(statistic.questionDetails.correctInputs.map { AnswerInput(it, true) })
            val props = QuestionProps(17f, content.measuredWidth, question, null, question.id,
                    ContextCompat.getColor(mContext, R.color.testable_text_color), true, false)
            props.answered = true
            props.inputLocator = answerStore
            contentLayout.renderContent(props)
            content.addView(contentLayout)
            contentLayout.finish()
        }
    }
}
