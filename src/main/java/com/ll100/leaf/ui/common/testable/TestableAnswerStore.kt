/*
 * Holds a page's answers in two layers: stored AnswerInput records indexed by input id, and the
 * user's local edits, each stamped with a growing revision. findInput prefers a local edit over
 * the stored answer. The per-question queries flatten the inputs of the given questions in order
 * and skip inputs where nothing is found.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSummary
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.Answer as UserInput
import com.ll100.leaf.utils.update

class TestableAnswerStore : InputLocator {
    /**
     * One counter serves the whole store, so revisions keep growing across all inputs; the first
     * recorded input gets revision 1.
     */
    private var revisionCounter = 0
    var summaries: List<AnswerSummary> = ArrayList()
    private var answersByInputId: Map<Long, AnswerInput> = HashMap()
    var userInputs: MutableMap<Long, UserInput> = HashMap()
        private set
    var scores: MutableMap<String, Double> = HashMap()
    /** Whether the paper is answered from a schoolbook rather than as homework. */
    var schoolbookFlag = false

    override fun findInput(inputId: Long): Answer? {
        return userInputs[inputId]?.let { Answer(it) }
            ?: answersByInputId[inputId]?.let { Answer(it) }
    }

    fun indexAnswers(answerInputs: List<AnswerInput>) {
        val map = HashMap<Long, AnswerInput>()
        for (item in answerInputs) {
            // With duplicate input ids, the last answer is kept.
            map.update(item.questionInputId, item)
        }
        // The index is replaced, not merged, so answers missing from the new list can no longer be
        // found.
        answersByInputId = map
    }

    fun onEvent(interpretation: Interpretation) {}

    fun recordUserInput(userInput: UserInput) {
        userInput.revision = ++revisionCounter
        userInputs[userInput.questionInputId] = userInput
    }

    // Drops the user input only if it has not been revised after the given revision
    fun discardRevisedInput(inputId: Long, revision: Int) {
        // Example: an input recorded with revision 3 survives a discard with revision 2. A discard
        // with revision 3 or more removes it and deletes its local files.
        val current = userInputs[inputId] ?: return
        if (current.revision > revision) return

        userInputs.remove(inputId)
        current.removeLocalFiles()
    }

    fun getAnswersForQuestions(questions: List<Question>): List<AnswerInput> {
        return questions
            .flatMap { question ->
                question.inputs.map { input -> answersByInputId[input.id] }
            }
            .filterNotNull()
    }

    fun getAnswerByInputId(inputId: Long): AnswerInput? {
        return answersByInputId[inputId]
    }

    /**
     * Unlike getAnswersForQuestions, this also sees local edits, so a changed answer hides its
     * stored one.
     */
    fun getAnswerStatesForQuestions(questions: List<Question>): List<Answer> {
        return questions
            .flatMap { question ->
                question.inputs.map { input -> findInput(input.id) }
            }
            .filterNotNull()
    }
}
