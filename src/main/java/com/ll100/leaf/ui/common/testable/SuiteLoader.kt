package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.KeyedIndex
import com.ll100.leaf.model.ObservableList

/**
 * Indexes suite items both by their own id and by their suite's id through two keyed indexes.
 */
class SuiteLoader : ObservableList<SuiteItem>() {
    lateinit var suiteId: KeyedIndex<Long, SuiteItem>

    override fun initialize() {
        id = listeners.subscribe { it.id }
        suiteId = listeners.subscribe { it.suite.id }
    }
}
