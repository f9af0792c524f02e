package com.ll100.leaf.model

/**
 * Summary entry kept by TestableAnswerStore.summaries; no caller reads any field of it yet, so it
 * only carries the id of BaseModel.
 */
class AnswerSummary : BaseModel()
