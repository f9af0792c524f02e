/*
 * Replaces the parent's score feedback for low scores with two warning bands, each with its own
 * prompt and progress drawable. Scores at or above sosoLine fall through to the parent. The left
 * button opens the results panel only when the host is still recordable.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context

class SpeakableScoreView(context: Context) : ScoredSpeakableView(context) {
    override fun showScoreFeedback(score: Double, viewModel: SpeakableHost) {
        // The bands are checked from the lowest up. With badLine 60 and sosoLine 80, a score of 50
        // is failing, 70 is so-so and 90 goes to super.
        if (score < badLine!!) {
            evaluatorPrompt.text = "朗读不合格! ${formatScore(score, viewModel)}"
            evaluatorProgress.progressDrawable = badDrawable
        } else if (score < sosoLine!!) {
            evaluatorPrompt.text = "读的马马虎虎! ${formatScore(score, viewModel)}"
            evaluatorProgress.progressDrawable = sosoDrawable
        } else {
            super.showScoreFeedback(score, viewModel)
        }
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)
        subscribeClick(evaluatorLeftButton) {
            if (viewModel.isRecordable()) {
                viewModel.showResultsPanel()
            }
        }
    }
}
