package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.UserInputStatus
import com.ll100.leaf.ui.common.testable.CheckListPage
import com.ll100.leaf.ui.common.testable.CheckPage
import com.ll100.leaf.ui.common.testable.HeaderPage
import com.ll100.leaf.ui.common.testable.HomeworkCheckView
import com.ll100.leaf.ui.common.testable.PartitionPage
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import java.math.BigDecimal

/**
 * Grid that renders only the CheckListPage of a homework check; the other page kinds go to the
 * HomeworkCheckView defaults.
 */
class WorkathonStatisticsGridView(
    context: Context,
    attrs: AttributeSet
) : ExpandableGridView(context, attrs), HomeworkCheckView {

    /**
     * These lateinit fields are set only by bindData, so bindData must run before a CheckListPage
     * is shown or the adapter build throws UninitializedPropertyAccessException.
     */
    lateinit var questionStatMapping: Map<Long, Map<Long, UserInputStatus>>
    lateinit var questionScoreMapping: Map<Long, Map<Long, BigDecimal>>
    var workathonersCount: Int = 0
    lateinit var answerSheets: ArrayList<AnswerSheet>
    lateinit var onItemClick: (PaperItem) -> Unit

    override fun showPage(page: HeaderPage) {
        super<HomeworkCheckView>.showPage(page)
    }

    override fun showPage(page: PartitionPage) {
        super<HomeworkCheckView>.showPage(page)
    }

    override fun showPage(page: CheckPage) {
        super<HomeworkCheckView>.showPage(page)
    }

    fun bindData(
        questionStatMapping: Map<Long, Map<Long, UserInputStatus>>,
        questionScoreMapping: Map<Long, Map<Long, BigDecimal>>,
        workathonersCount: Int,
        answerSheets: ArrayList<AnswerSheet>,
        onItemClick: (PaperItem) -> Unit
    ) {
        this.questionStatMapping = questionStatMapping
        this.questionScoreMapping = questionScoreMapping
        this.workathonersCount = workathonersCount
        this.answerSheets = answerSheets
        this.onItemClick = onItemClick
    }

    /**
     * Builds a new StatisticsAdapter on every call, so data rebound after this has no effect until
     * the next CheckListPage arrives.
     */
    override fun showPage(page: CheckListPage) {
        val list = page.items
        adapter = StatisticsAdapter(list, questionStatMapping, questionScoreMapping, workathonersCount, answerSheets, onItemClick)
    }

}
