package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

/**
 * Checking state of an answer. unfilled marks an input with no answer yet; pending waits for the
 * teacher, processing for the server; processed, graded, correct and wrong are done.
 */
enum class AnswerState : Deserializer<AnswerState> {
    unfilled,
    pending,
    processing,
    processed,
    graded,
    correct,
    wrong;

    /**
     * GsonHelper calls this on the default constant it registers, so an unknown name gives that
     * default.
     */
    override fun deserialize(value: String): AnswerState {
        return values().firstOrNull { it.name == value } ?: this
    }
}
