/*
 * Plays a text's audio in a panel and keeps a JavaScript bridge page in step with it. bindPlayer
 * must be called first: it wires the control button, a seek handler for the page and the restart
 * action, and the first tap then starts playback. startPlayback reloads the audio, subscribes to
 * published player state and time streams, and connects them only after loading succeeds.
 * stateAction is the state shared between the button and the player events, swapped between pause,
 * play and restart as PLAYING, PAUSED and ENDED arrive.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotterknife.bindView

class ListenTextAudioPanel(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    val controlButton: ImageButton by bindView(R.id.homework_audio_control)
    val progressBar: ProgressBar by bindView(R.id.repeat_text_monitor_progress)
    val monitorPromptText: TextView by bindView(R.id.repeat_text_monitor_prompt)

    /**
     * Set by bindPlayer; it disables the button until the load terminates and starts playback from
     * the URL, so audioUrl must be non-null by the time it runs.
     */
    private var restartAction: () -> Unit = {}
    // Run by the control button; replaced whenever the player state changes.
    private var stateAction: () -> Unit = {}
    private val disposables: CompositeDisposable = CompositeDisposable()

    init {
        inflate(context, R.layout.listen_text_audio_panel, this)
    }

    fun bindPlayer(audioUrl: String?, audioPlayer: AudioPlayer, bridgeView: JsBridgeView, showCompleted: Boolean, reportFinished: () -> Unit) {
        controlButton.setOnClickListener {
            stateAction()
        }
        bridgeView.registerHandler("unit_text.seek") { data ->
            val payload = GsonHelper.fromJson2(data, HashMap::class.java) as HashMap<*, *>
            val second = payload["time"] as Double

            audioPlayer.seekToSeconds(second)
            updateProgressBar(second, audioPlayer.duration)

            sendTimeUpdate(second, bridgeView)
        }

        restartAction = {
            controlButton.isEnabled = false
            startPlayback(audioUrl!!, audioPlayer, bridgeView, showCompleted, reportFinished)
        }

        // Before any playback has happened, a tap can only start it through restartAction.
        stateAction = {
            restartAction()
        }
    }

    private fun startPlayback(audioUrl: String, audioPlayer: AudioPlayer?, bridgeView: JsBridgeView, showCompleted: Boolean, onFinished: () -> Unit) {
        // Clearing first drops the subscriptions of any earlier playback, so old streams no longer
        // drive the UI or the bridge.
        disposables.clear()

        audioPlayer?.release()

        // Both streams are published so several subscribers share one source each, and nothing
        // flows until connect is called after the audio loads.
        val playerStates = PlayerEvents.filtered(audioPlayer!!, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
        val playerUpdates = PlayerEvents.timeUpdate(audioPlayer).publish()

        disposables.add(
            playerUpdates.subscribe(
                Consumer {
                    updateProgressBar(it, audioPlayer.duration)
                },
                Consumer {}
            )
        )

        disposables.add(
            playerStates.subscribe(
                Consumer {
                    if (it == PlayerEvent.PLAYING) {
                        showPlayingState()

                        stateAction = { audioPlayer.pause() }
                    }
                    else if (it == PlayerEvent.PAUSED) {
                        showPausedState()

                        stateAction = { audioPlayer.play() }
                    }
                    else if (it == PlayerEvent.ENDED) {
                        // With showCompleted only the look changes and the button keeps its last
                        // action; otherwise it returns to ready and the next tap restarts.
                        // onFinished runs in both cases.
                        if (showCompleted) {
                            showCompletedState()
                        }
                        else {
                            showReadyState()
                            stateAction = { restartAction() }
                        }

                        onFinished()
                    }
                },
                Consumer {
                    showReadyState()
                    stateAction = { restartAction() }
                }
            )
        )

        // Reports the end to the page only once per playback.
        disposables.add(
            playerStates.filter { it == PlayerEvent.ENDED }
                    .take(1)
                    .subscribe(
                        Consumer {
                            sendPlayerEvent(mapOf("target" to "player", "event" to "ended"), bridgeView)
                        },
                        Consumer {}
                    )
        )

        // The first time update is taken as the sign that playback has really begun and is
        // reported to the page as a playing event.
        disposables.add(
            playerUpdates
                    .take(1)
                    .subscribe(
                        Consumer {
                            sendPlayerEvent(mapOf("target" to "player", "event" to "playing"), bridgeView)
                        }
                    )
        )

        disposables.add(
            playerUpdates
                    .subscribe(
                        Consumer {
                            sendTimeUpdate(it, bridgeView)
                        }
                    )
        )

        showPlayingState()

        disposables.add(
            audioPlayer.loadAudio(context, Uri.parse(audioUrl))
                    .doAfterTerminate {
                        controlButton.isEnabled = true
                    }
                    .subscribe(
                        Consumer {
                            disposables.add(playerStates.connect())
                            disposables.add(playerUpdates.connect())

                            audioPlayer.play()
                        },
                        Consumer {
                            showReadyState()
                        }
                    )
        )
    }

    private fun updateProgressBar(second: Double?, duration: Double) {
        // Progress is a percentage of the duration: at 30 s of a 120 s track, 30 / 120 * 100 gives
        // 25.
        progressBar.progress = (second!! / duration * 100).toInt()
    }

    fun showReadyState() {
        progressBar.progress = 0
        monitorPromptText.text = "点击按钮开始播放"
        controlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showPausedState() {
        monitorPromptText.text = "点击按钮继续播放"
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPlayingState() {
        monitorPromptText.text = "点击按钮暂停播放"
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }

    fun showCompletedState() {
        progressBar.progress = 0
        monitorPromptText.text = "请点击按钮提交成绩"
        controlButton.setImageResource(R.drawable.ic_arrow_up)
    }

    fun sendPlayerEvent(data: Map<String, Any>, bridgeView: JsBridgeView) {
        bridgeView.sendEvent("unit_text_page.player", data)
    }

    fun sendTimeUpdate(second: Double?, bridgeView: JsBridgeView) {
        sendPlayerEvent(mapOf("target" to "player", "event" to "timeupdate", "data" to second!!), bridgeView)
    }
}
