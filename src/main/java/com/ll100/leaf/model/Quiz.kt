/*
 * Quiz payload that holds paper entries, questions, suites and answer inputs as flat lists. Each
 * build method loads one list into a new lookup object, and collectedQuestionIds reads only the
 * answer inputs.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.ItemsByQuestion
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.ContentBlock

class Quiz : BaseModel() {
    lateinit var interpretation: Interpretation
    var answerInputs: List<AnswerInput> = ArrayList()
    var testPaperEntries: ArrayList<PaperItem> = arrayListOf()
    var questions: ArrayList<Question> = arrayListOf()
    var questionSuites: ArrayList<ContentBlock> = arrayListOf()

    /**
     * Each call makes a fresh repo from the list as it is now, so later changes to the list need
     * another call.
     */
    fun buildEntryRepo(): ItemsByQuestion {
        val entryRepo = ItemsByQuestion()
        testPaperEntries.forEach { entryRepo.add(it) }
        return entryRepo
    }

    fun buildQuestionRepo(): ItemIdQuery {
        val questionRepo = ItemIdQuery()
        questions.forEach { questionRepo.add(it) }
        return questionRepo
    }

    fun buildSuiteRepo(): SuiteRepo {
        val suiteRepo = SuiteRepo()
        questionSuites.forEach { suiteRepo.add(it) }
        return suiteRepo
    }

    /**
     * Keeps the inputs flagged as collected and returns their question ids once each, in
     * first-seen order; for example, ids 5, 3, 5 give [5, 3].
     */
    fun collectedQuestionIds(): List<Long> =
        answerInputs.filter { it.collected }.map { it.questionId }.distinct()
}
