/*
 * Shows question entries in a list that expands to its full content height, filling itself when a
 * page visitor hands it an intro page. `setup` must run before `onIntroPage`, since the lateinit
 * fields it reads would otherwise throw when accessed.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.ui.common.testable.PageVisitor
import com.ll100.leaf.ui.common.testable.QuestionItem

class HomeworkCheckListView(context: Context?, attrs: AttributeSet?) : ExpandableHeightListView(context, attrs), PageVisitor {

    /**
     * Each visit replaces the adapter with one built from the page entries and the stored mapping,
     * repository and click action.
     */
    override fun onIntroPage(page: QuestionItem) {
        adapter = HomeworkCheckDetailAdapter(page.entries, uncheckedAnswerSheetsMapping, questionRepo, clickQuestionItemAction)
        setExpanded(true)
    }

    lateinit var uncheckedAnswerSheetsMapping: Map<Long, Set<AnswerSheet>>
    lateinit var clickQuestionItemAction: (PaperItem) -> Unit
    lateinit var questionRepo: ItemIdQuery

    fun setup(uncheckedAnswerSheetsMapping: Map<Long, Set<AnswerSheet>>, clickQuestionItemAction: (PaperItem) -> Unit, questionRepo: ItemIdQuery) {
        this.uncheckedAnswerSheetsMapping = uncheckedAnswerSheetsMapping
        this.clickQuestionItemAction = clickQuestionItemAction
        this.questionRepo = questionRepo
    }
}
