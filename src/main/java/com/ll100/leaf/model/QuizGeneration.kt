/*
 * Generated quiz record with its state, kind and count fields; eventProps starts as an empty map.
 */
package com.ll100.leaf.model

import java.util.HashMap

class QuizGeneration : BaseModel(), Trackable {
    lateinit var headingTitle: String
    var generatedTimes: Int = 0
    lateinit var quiz: Quiz
    lateinit var state: ProcessingState
    var remainRecordsCount: Int = 0
    lateinit var type: QuizKind

    override var eventProps: Map<String, Any> = HashMap()
}
