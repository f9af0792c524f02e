/*
 * Carries one answer to a question input: its identifiers, text, state, score, attachments and
 * timing. It can be built from an AnswerInput, which copies every field, or from the model Answer,
 * which copies only the ids, text and attachments.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.FileAttachment
import com.ll100.leaf.model.Mappable
import org.apache.commons.math3.fraction.BigFraction

class Answer : Mappable {
    var questionId: Long = 0
    var questionInputId: Long = 0
    var answerText: String? = null
    var state: AnswerState =  AnswerState.pending
    var score: BigFraction? = null
    var collected: Boolean = false
    var spentTime: Int = 0
    var comment: String? = null
    var attachments: MutableList<FileAttachment> = mutableListOf()

    /**
     * Copying is one-to-one. The attachments list is assigned by reference, so later changes made
     * through either object show in both.
     */
    constructor(answerInput: AnswerInput) {
        questionId = answerInput.questionId
        questionInputId = answerInput.questionInputId
        answerText = answerInput.answerText
        state = answerInput.state
        attachments = answerInput.attachments
        score = answerInput.score
        collected = answerInput.collected
        spentTime = answerInput.spentTime
        comment = answerInput.comment
    }

    /**
     * A fresh user answer always starts as pending. Score, collected, spentTime and comment keep
     * their defaults: null, false, 0 and null.
     */
    constructor(userInput: com.ll100.leaf.model.Answer) {
        questionId = userInput.questionId
        questionInputId = userInput.questionInputId
        answerText = userInput.answerText
        state = AnswerState.pending
        attachments = userInput.attachments
    }
}
