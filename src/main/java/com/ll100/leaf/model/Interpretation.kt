package com.ll100.leaf.model

/**
 * Answer keys of a test paper: one detail per question and one media source per suite.
 */
class Interpretation : BaseModel() {
    var questionDetails: List<QuestionDetail> = ArrayList()
    var suiteDetails: List<MediaSource> = ArrayList()

    /**
     * Lookup indexes; transient, so they are neither read from JSON nor serialized, and are built
     * again on first use after the object is passed between screens.
     */
    @Transient
    private var questionDetailsById: Map<Long, QuestionDetail>? = null
    @Transient
    private var suiteDetailsById: Map<Long, MediaSource>? = null

    /**
     * Indexes the details by question id and suite id. With duplicate ids the last one wins. Call it
     * again after replacing either list.
     */
    fun build() {
        questionDetailsById = questionDetails.associateBy { it.questionId }
        suiteDetailsById = suiteDetails.associateBy { it.suiteId }
    }

    fun findQuestionDetail(questionId: Long): QuestionDetail? {
        if (questionDetailsById == null) {
            build()
        }
        return questionDetailsById!![questionId]
    }

    fun findSuiteDetail(suiteId: Long): MediaSource? {
        if (suiteDetailsById == null) {
            build()
        }
        return suiteDetailsById!![suiteId]
    }

    /**
     * The details of the given questions in their order; questions without a detail are skipped.
     */
    fun detailsById(questions: List<Question>): List<QuestionDetail> {
        return questions.mapNotNull { findQuestionDetail(it.id) }
    }
}
