/*
 * Holds an observable list of answers. When initialize runs, it builds a lookup index keyed by
 * each answer's questionId.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.KeyedIndex
import com.ll100.leaf.model.ObservableList

class AnswerStore : ObservableList<Answer>() {
    lateinit var questionId: KeyedIndex<Long, Answer>

    override fun initialize() {
        questionId = listeners.subscribe { it.questionId }
    }
}
