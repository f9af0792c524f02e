package com.ll100.leaf.model

/**
 * Pairs a question, and optionally its suite block, with an interpretation.
 */
class QuestionInterpretation : BaseModel() {
    lateinit var question: Question
    var suite: ContentBlock? = null
    lateinit var interpretation: Interpretation
}
