package com.ll100.leaf.model

/**
 * The answer key of one question: its correct inputs and its worked explanation.
 */
class QuestionDetail : BaseModel() {
    var questionId: Long = 0
    /**
     * One entry per input of the question; each lists the answers accepted for that input.
     */
    var correctInputs: List<QuestionInput> = ArrayList()
    var formattedExplan: List<PlainRecord>? = null
}
