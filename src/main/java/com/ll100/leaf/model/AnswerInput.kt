package com.ll100.leaf.model

import java.math.BigDecimal
import org.apache.commons.math3.fraction.BigFraction

/**
 * The stored answer to one question input of an answer sheet, with the teacher's score and
 * comment once it is checked.
 */
class AnswerInput : BaseModel, Cloneable {
    var questionId: Long = 0
    var questionInputId: Long = 0
    var answerText: String? = null
    var answerMatchRate: BigDecimal? = null
    var answerAudioUrl: String? = null
    var attachments: MutableList<FileAttachment> = mutableListOf()
    var state: AnswerState = AnswerState.pending
    var score: BigFraction? = null
    var comment: String? = null
    var collected: Boolean = false
    var spentTime: Int = 0

    constructor() : super()

    /**
     * Builds the answer that fills an input with its first accepted answer, so a question can be
     * shown already answered. A checked answer counts as correct; otherwise it is still pending.
     */
    constructor(correctInput: QuestionInput, checked: Boolean) : super() {
        questionId = correctInput.questionId
        questionInputId = correctInput.questionInputId
        answerText = correctInput.displayAnswers?.firstOrNull()
        state = if (checked) AnswerState.correct else AnswerState.pending
    }

    /**
     * A shallow copy: fields can be changed on the copy, but the attachments list is shared.
     */
    public override fun clone(): AnswerInput {
        return super.clone() as AnswerInput
    }
}
