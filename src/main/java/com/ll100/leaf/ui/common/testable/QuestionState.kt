/*
 * Holds one question's answering state: its detail, score, grading and enabled flags, the user's
 * inputs and responses, and an audio player. As an InputLocator, it resolves answers from the
 * inputs list.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.utils.AudioPlayer
import org.apache.commons.math3.fraction.BigFraction

class QuestionState : InputLocator {

    var answer: QuestionDetail? = null
    lateinit var question: Question
    lateinit var questionScore: BigFraction
    var graded: Boolean = false
    var enabled: Boolean = true
    var inputs: MutableList<AnswerInput> = mutableListOf()
    var responses: MutableList<AnswerRecord3> = mutableListOf()

    var progress: AudioPlayer = AudioPlayer()

    /**
     * Linear scan in which the first input whose questionInputId equals id wins and is wrapped in
     * a new Answer.
     */
    override fun findInput(id: Long): Answer? {
        this.inputs.forEach { input ->
            if (input.questionInputId == id) {
                return Answer(input)
            }
        }
        return null
    }
}
