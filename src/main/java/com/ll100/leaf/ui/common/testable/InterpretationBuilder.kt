package com.ll100.leaf.ui.common.testable

import android.content.Context
import com.ll100.leaf.model.Interpretation

/**
 * Display options of a question preview (answers, explanations, results), the interpretation
 * they are read from, and the audio and speech players shared by the previewed questions.
 */
class InterpretationBuilder(context: Context) {
    var showAnswer = true
    var showExplanation = true
    var showResult = false
    var interpretation: Interpretation? = null
    private var previewing = false
    private val session = TestableSession(context)
    private val controller = AudioController()

    val isPreview: Boolean
        get() = previewing

    /**
     * A preview shows the questions only: nothing can be answered.
     */
    fun setPreview(preview: Boolean) {
        previewing = preview
    }

    fun setShowAnswers(show: Boolean) {
        showAnswer = show
    }

    fun setShowExplanations(show: Boolean) {
        showExplanation = show
    }

    fun audioController(): AudioController {
        return controller
    }

    inner class AudioController {
        /**
         * Stops the question audio and any pending speech.
         */
        fun stop() {
            session.queue.stop()
            session.speechEngine.cancelPending()
        }

        fun engine() = session.speechEngine.synthesizer
    }
}
