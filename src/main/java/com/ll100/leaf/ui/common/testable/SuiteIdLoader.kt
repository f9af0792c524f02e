/*
 * Indexes question items by their id and by the suite id of each item's first question, using -1
 * when that id is null.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.KeyedIndex
import com.ll100.leaf.model.ObservableList

class SuiteIdLoader : ObservableList<QuestionItem>() {
    lateinit var suiteId: KeyedIndex<Long, QuestionItem>

    override fun initialize() {
        id = listeners.subscribe { it.id }
        suiteId = listeners.subscribe { it.questionList.first().suiteId ?: -1 }
    }
}
