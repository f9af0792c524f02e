/*
 * Holds one answer to a single question input, built either from the question input alone or from
 * an answer input plus a revision number; both constructors set questionId and questionInputId.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class Answer: BaseModel {
    var questionId: Long = 0
    var questionInputId: Long = 0
    var answerText: String? = null
    var answerMatchRate: BigDecimal? = null
    var attachments: MutableList<FileAttachment> = ArrayList()
    var processor: Visibility = Visibility.any
    var localAudioUrl: String? = null
    var spentTime: Int = 0
    var revision: Int = 0
    var rawData: String? = null

    constructor(questionInput: QuestionInput2): super() {
        questionInputId = questionInput.id
        questionId = questionInput.questionId
    }

    /**
     * The input's answerAudioUrl is stored as localAudioUrl; fields not set here, such as
     * spentTime, processor and rawData, keep their defaults.
     */
    constructor(answerInput: AnswerInput, revision: Int): super() {
        questionId = answerInput.questionId
        questionInputId = answerInput.questionInputId
        answerText = answerInput.answerText
        answerMatchRate = answerInput.answerMatchRate
        attachments = answerInput.attachments
        localAudioUrl = answerInput.answerAudioUrl
        this.revision = revision
    }
}
