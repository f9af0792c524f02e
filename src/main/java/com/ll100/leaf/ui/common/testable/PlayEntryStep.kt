/*
 * Plays a question's begin media, then dispatches its paper entry. Building one throws a
 * NullPointerException if either begin-media field is null.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.Question

class PlayEntryStep(
    private var entry: PaperItem,
    question: Question,
) : QuestionAudioPlayback(
    url = question.beginMediaUrl!!,
    durationSeconds = question.beginMediaDuration!!.toDouble(),
) {
    override fun applyTheme(controller: TestablePageFragment) {
        super.applyTheme(controller)
        controller.dispatchEntryEvent(entry)
    }
}
