package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.Question

/**
 * One question of a check list with its entries; items are the entries listed for checking or
 * statistics.
 */
class CheckListPage(entry: PaperItem, question: Question) : QuestionItem(entry, question) {

    val items: List<PaperItem>
        get() = entries

    val checkListItemPageProperty: List<PaperItem>
        get() = entries

    fun question(): Question {
        return questionList.first()
    }
}
