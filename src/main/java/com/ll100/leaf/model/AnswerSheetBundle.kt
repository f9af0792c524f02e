/*
 * Wraps a list of answer sheets as one model object.
 */
package com.ll100.leaf.model

class AnswerSheetBundle(val answerSheets: ArrayList<AnswerSheet>) : BaseModel()
