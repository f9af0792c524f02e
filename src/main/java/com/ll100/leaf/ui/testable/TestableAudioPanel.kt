/*
 * A view that plays one audio clip from a URL, with a single click target that cycles through
 * start, pause, resume and replay. setup() stores the URL and makes the first click call
 * playAudio. playAudio subscribes to the AudioPlayer's state and progress events, loads the audio,
 * and only after a successful load connects those streams and starts playing. Each state event
 * redraws the status text and icon and swaps onClickAction, so the next click pauses, resumes or
 * restarts. All subscriptions live in one CompositeDisposable, which is cleared on each new
 * playback and on detach.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotterknife.bindView

class TestableAudioPanel(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    // UI bindings
    val controlButton: ImageButton by bindView(R.id.homework_audio_control)
    val progressBar: ProgressBar by bindView(R.id.repeat_text_monitor_progress)
    val statusTextView: TextView by bindView(R.id.status_text)

    var audioPlayer: AudioPlayer = AudioPlayer()
    private val disposables: CompositeDisposable = CompositeDisposable()
    // Starts playback of the audio given to setup()
    private var onCompleteAction: () -> Unit = {}
    /**
     * What the next click does; it is a no-op until setup() is called.
     */
    private var onClickAction: () -> Unit = {}

    init {
        // Inflate the layout and show the start icon
        LayoutInflater.from(context).inflate(R.layout.panel_audio_testable, this)
        // The constructor's context is nullable, so inflation here requires a non-null one.
        controlButton.background = ContextCompat.getDrawable(context!!, R.drawable.audio_start)
    }

    private fun playAudio(audioUrl: Uri) {
        // Drops the subscriptions of any earlier playback so old streams stop updating this view.
        disposables.clear()

        // publish() makes a connectable stream: subscribers added below get nothing until
        // connect() runs in the load success callback.
        val additionalStateEvents = PlayerEvents
            .filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED)
            .publish()

        val additionalProgressEvents = PlayerEvents
            .timeUpdate(audioPlayer)
            .publish()

        disposables.add(
            additionalProgressEvents.subscribe(
                Consumer { currentPosition ->
                    progressBar.progress = (currentPosition / audioPlayer.duration * 100.0).toInt()
                },
                IgnoringErrorConsumer
            )
        )

        disposables.add(
            additionalStateEvents.subscribe(
                Consumer { state ->
                    if (state === PlayerEvent.PLAYING) {
                        showPlayingState()
                        onClickAction = { audioPlayer.pause() }
                    } else if (state === PlayerEvent.PAUSED) {
                        showPausedState()
                        onClickAction = { audioPlayer.play() }
                    } else if (state === PlayerEvent.ENDED) {
                        showEndedState()
                        onClickAction = { onCompleteAction() }
                    }
                },
                Consumer { _ ->
                    showEndedState()
                    onClickAction = { onCompleteAction() }
                }
            )
        )

        // Shows the pause icon at once, while the audio is still loading.
        showPlayingState()

        disposables.add(
            audioPlayer
                .loadAudio(context, audioUrl)
                .subscribe(
                    Consumer { _ ->
                        disposables.add(additionalStateEvents.connect())
                        disposables.add(additionalProgressEvents.connect())
                        audioPlayer.play()
                    },
                    Consumer { _ ->
                        showEndedState()
                    }
                )
        )
    }

    private fun showEndedState() {
        progressBar.progress = 0
        statusTextView.text = "点击按钮播放录音"
        controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start)
        // The tag records which state the button currently shows.
        controlButton.tag = PlayerEvent.ENDED
    }

    private fun showPausedState() {
        statusTextView.text = "点击继续播放录音"
        controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_resume)
        controlButton.tag = PlayerEvent.PAUSED
    }

    private fun showPlayingState() {
        statusTextView.text = "点击暂停播放录音"
        controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_pause)
        controlButton.tag = PlayerEvent.PLAYING
    }

    /**
     * Unlike showEndedState, this uses the "start" wording and leaves the button tag unchanged.
     */
    fun showIdleState() {
        progressBar.progress = 0
        statusTextView.text = "点击开始播放录音"
        controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start)
    }

    fun showResumeView() {
        statusTextView.text = "点击继续播放录音"
        controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_resume)
    }

    fun showPlayingView() {
        statusTextView.text = "点击暂停播放录音"
        controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_pause)
    }

    fun updateProgress(curPlayerPosition: Double?, duration: Double?) {
        // Both arguments must be non-null; with 0.0 and 0.0 the division yields NaN, which toInt()
        // turns into 0.
        progressBar.progress = (curPlayerPosition!! / duration!! * 100.0).toInt()
    }

    fun setup(audioUrl: String) {
        // Releases any previous player before the panel is bound to a new URL.
        audioPlayer.release()
        showIdleState()
        updateProgress(0.0, 0.0)
        controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start)
        // The listener is set on the whole panel, not only on controlButton.
        setOnClickListener { view -> onClickAction() }
        onCompleteAction = {
            val uri = Uri.parse(audioUrl)
            playAudio(uri)
        }
        onClickAction = { onCompleteAction() }
    }

    override fun onDetachedFromWindow() {
        // Clearing first stops callbacks before the player is released; the reset below makes a
        // reattached panel show the start icon and replay on click.
        disposables.clear()
        audioPlayer.release()
        showEndedState()
        onClickAction = { onCompleteAction() }
        super.onDetachedFromWindow()
    }

    // Consumer that ignores errors
    private object IgnoringErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            // ignore
        }
    }
}
