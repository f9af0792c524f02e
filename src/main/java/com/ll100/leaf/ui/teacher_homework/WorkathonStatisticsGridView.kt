/*
 * Renders a CheckListPage's items as grid cells through WorkathonersStatisticsGridAdapter, using
 * the answer states, scores, count, answer sheets and click callback that bindData stores.
 * bindData must run before showPage(CheckListPage), because reading an unset lateinit field there
 * throws UninitializedPropertyAccessException. The other page kinds use HomeworkCheckView's
 * defaults.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.ui.common.testable.CheckListPage
import com.ll100.leaf.ui.common.testable.CheckPage
import com.ll100.leaf.ui.common.testable.HeaderPage
import com.ll100.leaf.ui.common.testable.HomeworkCheckView
import com.ll100.leaf.ui.common.testable.PartitionPage
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import com.ll100.leaf.ui.common.testable.QuestionItem
import com.ll100.leaf.ui.teacher_workout.WorkathonersStatisticsGridAdapter
import org.apache.commons.math3.fraction.BigFraction

class WorkathonStatisticsGridView(
    context: Context,
    attrs: AttributeSet
) : ExpandableGridView(context, attrs), HomeworkCheckView {

    lateinit var questionStatMapping: Map<Long, Map<Long, AnswerState>>
    lateinit var questionScoreMapping: Map<Long, Map<Long, BigFraction>>
    /**
     * This is a plain Int because lateinit is not allowed on primitive types; it stays 0 until
     * bindData sets it.
     */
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
        questionStatMapping: Map<Long, Map<Long, AnswerState>>,
        questionScoreMapping: Map<Long, Map<Long, BigFraction>>,
        workathonersCount: Int,
        answerSheets: ArrayList<AnswerSheet>,
        onItemClick: (PaperItem) -> Unit
    ) {
        // Only stores the values; the grid changes only when the next showPage(CheckListPage)
        // builds an adapter from them.
        this.questionStatMapping = questionStatMapping
        this.questionScoreMapping = questionScoreMapping
        this.workathonersCount = workathonersCount
        this.answerSheets = answerSheets
        this.onItemClick = onItemClick
    }

    override fun showPage(page: CheckListPage) {
        val list = page.items
        // Pairs each item with the question that page.questions.index.findLast returns for its
        // questionId, using 0L when the id is null and page.question() when the lookup gives null;
        // each call replaces the grid's adapter.
        adapter = WorkathonersStatisticsGridAdapter(list.map { QuestionItem(it, page.questions.index.findLast(it.questionId ?: 0L) ?: page.question()) }, questionStatMapping, questionScoreMapping, workathonersCount, answerSheets, onItemClick, page.questions)
    }

}
