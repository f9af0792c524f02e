/*
 * Builds page views for the homework-check pager by passing each EntryContainer to a PageVisitor
 * and writing the inflated view into the result box. A QuestionItem intro page becomes a
 * HomeworkCheckListView, set up with the unchecked answer sheets, the click action and the
 * question repository. A TextEntry becomes a primary or a secondary heading view, depending on
 * primaryHeading.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.ValueBox
import com.ll100.leaf.ui.common.testable.EntryContainer
import com.ll100.leaf.ui.common.testable.PageVisitor
import com.ll100.leaf.ui.common.testable.QuestionItem
import com.ll100.leaf.ui.common.testable.TextEntry

class HomeworkCheckPagerAdapter(
        pages: ArrayList<EntryContainer>,
        val uncheckedAnswerSheets: Map<Long, Set<AnswerSheet>>,
        val questionRepo: ItemIdQuery,
        val clickQuestionItemAction: ((PaperItem) -> Unit)
    ): PageAdapter(pages) {

    override fun createPage(page: EntryContainer, parent: ViewGroup, result: ValueBox<View>) {
        page.accept2(object: PageVisitor {

            override fun onIntroPage(page: QuestionItem) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.homework_check_preview_list, parent, false)
                // The cast requires the root of this layout to be a HomeworkCheckListView; any
                // other root throws ClassCastException.
                val listView = view as HomeworkCheckListView
                listView.setup(uncheckedAnswerSheets, clickQuestionItemAction, questionRepo)
                // createPage returns nothing, so the page view reaches the caller only through
                // result.value.
                result.value = listView
            }

            override fun onEntryPage(entry: TextEntry) {
                if(entry.primaryHeading) {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
                } else {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
                }
            }
        })
    }

}
