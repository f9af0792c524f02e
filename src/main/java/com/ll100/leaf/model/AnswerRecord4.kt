package com.ll100.leaf.model

/**
 * One error bag record: a wrongly answered question with its suite, its answer key and the answers
 * given.
 */
class AnswerRecord4 : BaseModel() {
    lateinit var question: Question
    var questionSuite: ContentBlock? = null
    lateinit var interpretation: Interpretation
    var answerInputs: List<AnswerInput> = ArrayList()
}
