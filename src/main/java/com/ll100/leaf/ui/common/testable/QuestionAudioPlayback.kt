/*
 * Drives an audio-only question: loads the clip at the given url into the fragment's shared sound
 * player, starts playback as soon as it is loaded, and lets the panel button pause, resume or
 * reload it. Loading goes through prepareAudio, which subscribes observePlayer only after a
 * successful load. Player progress and state then drive the prompt text, the button tag and the
 * call to controller.advance. All subscriptions go into disposeBag, and the player is released
 * when the controller is destroyed.
 */
package com.ll100.leaf.ui.common.testable

import android.net.Uri
import android.view.View
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel.ButtonState
import com.ll100.leaf.utils.PlayerEvent

/**
 * durationSeconds is compared directly with the positions from the progress subject, so both must
 * use the same unit.
 */
open class QuestionAudioPlayback(
    private val url: String,
    val durationSeconds: Double
) : SpeakablePanelController() {

    /**
     * Click handling is wired first. Then the playing prompt is shown and loading begins, so
     * playback starts without any tap.
     */
    override fun applyTheme(controller: TestablePageFragment) {
        panel.observeClicks(ButtonState.play, ButtonState.pause)
                .subscribe {
                    // Audio not loaded yet: load it instead of toggling playback
                    if (controller.soundPlayer.state == PlayerEvent.PENDING) {
                        prepareAudio(controller)
                    } else {
                        // The tag set by the show*Prompt methods decides which state is emitted,
                        // so a tap does the opposite of what is currently happening.
                        when(it) {
                            ButtonState.play -> controller.soundPlayer.play()
                            ButtonState.pause -> controller.soundPlayer.pause()
                            else -> null
                        }
                    }
                }
                .addToComposite(disposeBag)

        showPlayingPrompt()
        prepareAudio(controller)
    }

    override fun onDestroy(controller: TestablePageFragment) {
        super.onDestroy(controller)
        // The player belongs to the fragment, so it is released here as well as before every
        // reload.
        controller.soundPlayer.release()
    }

    fun showPlayingPrompt() {
        panel.setPromptText("正在播放")
        panel.setButtonTag(ButtonState.pause)
    }

    fun showStartPrompt() {
        panel.evaluatorCount.visibility = View.GONE
        panel.showPrompt("点击按钮开始播放")
        panel.setButtonTag(ButtonState.play)
    }

    fun showResumePrompt() {
        panel.setPromptText("点击按钮继续播放")
        panel.setButtonTag(ButtonState.play)
    }

    fun observePlayer(controller: TestablePageFragment) {
        // Progress is moved to the main thread because the handler updates panel views.
        controller.soundPlayer.getProgressSubject()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe { mainPosition ->
                panel.updateProgress(mainPosition, durationSeconds)
                // Move on once playback reaches the expected duration
                if (durationSeconds <= mainPosition) {
                    // Reaching durationSeconds advances even if the player has not yet reported
                    // ENDED.
                    controller.advance()
                }
            }
            .addToComposite(disposeBag)

        controller.soundPlayer.getStateSubject()
            .subscribe({
                when (it) {
                    PlayerEvent.PLAYING -> {
                        showPlayingPrompt()
                    }
                    PlayerEvent.PAUSED -> {
                        showResumePrompt()
                    }
                    PlayerEvent.ENDED -> {
                        controller.advance()
                    }
                    else -> null
                }
            }, {
                // A player error resets the panel to the start prompt, so the next tap goes back
                // through the click handler.
                controller.userBaseActivity.showError(it)
                showStartPrompt()
            })
            .addToComposite(disposeBag)
    }

    fun prepareAudio(controller: TestablePageFragment) {
        // Any earlier clip is released before loading, so a reload never plays over an old one.
        controller.soundPlayer.release()
        // The button stays disabled while loading. doAfterTerminate turns it back on after both
        // success and failure.
        panel.evaluatorControlButton.isEnabled = false
        controller.soundPlayer
                .loadAudio(controller.userBaseActivity, Uri.parse(url))
                .doAfterTerminate { panel.evaluatorControlButton.isEnabled = true }
                .subscribe({
                    // The player is observed only once it is loaded, so PENDING clicks never reach
                    // play or pause.
                    observePlayer(controller)
                    controller.soundPlayer.play()
                }, {
                    controller.userBaseActivity.showError(it)
                    showStartPrompt()
                })
                .addToComposite(disposeBag)
    }
}
