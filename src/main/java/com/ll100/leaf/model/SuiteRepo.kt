package com.ll100.leaf.model

/**
 * Question suites (shared material of a group of questions) of one paper, looked up by suite id.
 */
class SuiteRepo : ObservableList<ContentBlock>() {

    /**
     * Runs from the base constructor, so it may only touch inherited state.
     */
    override fun initialize() {
        id = listeners.subscribe { it.id }
    }

    /**
     * Suites by id; findLast gives the most recently added suite with that id.
     */
    val index: KeyedIndex<Long, ContentBlock>
        get() = id
}
