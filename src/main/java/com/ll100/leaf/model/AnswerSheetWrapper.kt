/*
 * Wraps a possibly null answer sheet so it can be passed as a model.
 */
package com.ll100.leaf.model

class AnswerSheetWrapper(val answerSheet: AnswerSheet?) : BaseModel()
