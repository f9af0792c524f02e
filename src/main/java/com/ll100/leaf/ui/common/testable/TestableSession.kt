/*
 * Bundles the suite, question and entry repositories for one test session with playback state and
 * two audio sources, an AudioPlayer queue and a speech synthesis session. The companion factories
 * fill the repos from a quiz, a test paper context or a single answer record. The init block keeps
 * the sources from overlapping: the queue starting cancels pending speech, and speech starting
 * pauses the queue.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import com.ll100.leaf.speech.SpeechSynthesizerSession
import com.ll100.leaf.model.AnswerRecord4
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.ItemsByQuestion
import com.ll100.leaf.model.Quiz
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.utils.AudioPlayer

class TestableSession(context: Context) {
    var questionRepo: ItemIdQuery = ItemIdQuery()
    var suiteRepo: SuiteRepo = SuiteRepo()
    var entryRepo: ItemsByQuestion = ItemsByQuestion()

    var autoPlay = true
    var paused = false
    var index = 0

    var language: String = "english"
    var queue = AudioPlayer()

    var speechEngine = SpeechSynthesizerSession(context)

    init {
        queue.startCallback = {
            speechEngine.cancelPending()
        }
        speechEngine.setStartCallback {
            queue.pause()
        }
    }

    companion object {
        /**
         * Replaces the default repositories with ones built by the quiz.
         */
        fun createFromQuiz(quiz: Quiz, context: Context): TestableSession {
            val session = TestableSession(context)

            session.suiteRepo = quiz.buildSuiteRepo()
            session.questionRepo = quiz.buildQuestionRepo()
            session.entryRepo = quiz.buildEntryRepo()

            return session
        }

        fun createFromTestPaper(testPaperInfo: TestPaperContext, context: Context): TestableSession {
            val session = TestableSession(context)

            session.suiteRepo = testPaperInfo.buildSuiteRepo()
            session.questionRepo = testPaperInfo.buildQuestionRepo()
            session.entryRepo = testPaperInfo.buildEntryRepo()

            return session
        }

        /**
         * Adds only the record's question and, if present, its suite; entryRepo keeps its default
         * instance.
         */
        fun createFromRecord(record: AnswerRecord4, context: Context): TestableSession {
            val session = TestableSession(context)

            record.questionSuite?.let { session.suiteRepo.add(it) }

            session.questionRepo.add(record.question)

            return session
        }
    }
}
