/*
 * Shows either a reference notice or an audio player bar, and separately toggles between a start
 * button and the homework layout. setupPlayer points the control button at a mutable
 * controlAction, which first runs a replay that calls bindAudioPlayer. bindAudioPlayer clears
 * earlier subscriptions and builds two published player streams: state events and positions. It
 * attaches the UI and bridge subscribers, and connects the streams and plays only after the audio
 * has loaded. State events then swap controlAction between pause, play and replay. Positions drive
 * the progress bar and are forwarded to the web page, which can in turn seek through the
 * "unit_text.seek" handler.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import com.ll100.leaf.utils.SpentTimeAware
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

class HomeworkTextableFooter(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), SpentTimeAware {
    override fun onRelease() {
        // nothing
    }

    /**
     * Held only for the SpentTimeAware contract; nothing in this class reads or writes them.
     */
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null

    /**
     * Each view property calls findViewById on every access instead of caching, so these resolve
     * only after init has inflated the layout.
     */
    val startButton: TextView
        get() = findViewById(R.id.start_button)

    val submitButton: Button
        get() = findViewById(R.id.submit_homework_button)

    val referenceTextView: TextView
        get() = findViewById(R.id.reference_notice)

    val playerLayout: RelativeLayout
        get() = findViewById(R.id.player_layout)

    val controlButton: ImageButton
        get() = findViewById(R.id.study_textable_control)

    val progressBar: ProgressBar
        get() = findViewById(R.id.homework_textable_progress)

    val currentTextview: TextView
        get() = findViewById(R.id.study_textable_current_time)

    val durationTextView: TextView
        get() = findViewById(R.id.study_textable_total_time)

    val homeworkLayout: RelativeLayout
        get() = findViewById(R.id.homework_layout)

    private val disposables = CompositeDisposable()
    /**
     * Stays empty until setupPlayer assigns it, and controlAction falls back to it after the audio
     * ends or fails.
     */
    private var replayAction: () -> Unit = {}
    // Action run when the control button is clicked; changes with the player state
    private var controlAction: () -> Unit = {}

    init {
        // Inflating with this as the root places the layout's views inside the footer, which the
        // properties above depend on.
        LayoutInflater.from(context).inflate(R.layout.button_homework_textable_start, this)
    }

    fun setupPlayer(
        audioUrl: String?, audioPlayer: AudioPlayer,
        bridgeView: JsBridgeView,
        reportFinished: () -> Unit = {}
    ) {
        // With no URL, no click listener or seek handler is registered, so the player controls
        // stay inert.
        if (audioUrl == null) {
            showReference()
            return
        }

        playerLayout.visibility = View.VISIBLE
        referenceTextView.visibility = View.GONE

        controlButton.setOnClickListener { controlAction() }

        // The page sends JSON with a "time" entry that must cast to Double. For example, {"time":
        // 12.5} seeks to 12.5 s, redraws the progress and echoes 12.5 back as a timeupdate.
        val handler: (String) -> Unit = { data ->
            val map = GsonHelper.fromJson2(data, HashMap::class.java) as HashMap<*, *>
            val time = map["time"] as Double
            audioPlayer.seekToSeconds(time)
            showProgress(time, audioPlayer.duration)
            sendTimeUpdate(time, bridgeView)
        }
        bridgeView.registerHandler("unit_text.seek", handler)

        // Replay disables the control button until the audio has loaded, so a second tap
        // cannot start a second load.
        replayAction = {
            controlButton.isEnabled = false
            bindAudioPlayer(audioUrl, audioPlayer, bridgeView, reportFinished)
        }
        // The first tap therefore starts loading rather than toggling playback.
        controlAction = { replayAction() }
    }

    private fun bindAudioPlayer(
        audioUrl: String?, audioPlayer: AudioPlayer?,
        view: JsBridgeView,
        reportFinished: () -> Unit
    ) {
        // Without this, each replay would stack another set of listeners and another set of bridge
        // messages on top of the previous ones.
        disposables.clear()

        // publish() keeps both streams silent until connect() runs after loading, so every
        // subscriber below is attached before the first event and none misses it.
        val stateEvents = PlayerEvents.filtered(audioPlayer!!, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
        val positions = PlayerEvents.timeUpdate(audioPlayer).publish()
        disposables.add(positions.subscribe(Consumer<Double> { showProgress(it, audioPlayer.duration) }, IgnoreErrorConsumer))
        disposables.add(
            stateEvents.subscribe(
                Consumer<PlayerEvent> { event ->
                    if (event == PlayerEvent.PLAYING) {
                        showPauseIcon()
                        controlAction = { audioPlayer.pause() }
                    } else if (event == PlayerEvent.PAUSED) {
                        showResumeIcon()
                        controlAction = { audioPlayer.play() }
                    } else if (event == PlayerEvent.ENDED) {
                        resetPlayer()
                        reportFinished()
                        controlAction = { replayAction() }
                    }
                },
                Consumer<Throwable> {
                    // error
                    resetPlayer()
                    controlAction = { replayAction() }
                }
            )
        )

        // Sends at most one "ended" message to the page per load.
        disposables.add(
            stateEvents.filter(EndedEventFilter).take(1L).subscribe(
                Consumer<PlayerEvent> {
                    postToBridge(mapOf("target" to "player", "event" to "ended"), view)
                },
                IgnoreEndedErrorConsumer
            )
        )
        // The first position after connecting is reported once as the "playing" event.
        disposables.add(
            positions.take(1L).subscribe(
                Consumer<Double> { postToBridge(mapOf("target" to "player", "event" to "playing"), view) }
            )
        )
        disposables.add(positions.subscribe(Consumer<Double> { sendTimeUpdate(it, view) }))

        // Shown during loading, before any PLAYING event arrives.
        showPauseIcon()
        disposables.add(
            audioPlayer.loadAudio(context, audioUrl?.let { Uri.parse(audioUrl) }).take(1L).doFinally(Action { controlButton.isEnabled = true }).subscribe(
                Consumer<Any> {
                    // The connections go into disposables, so the next clear() disconnects them
                    // too.
                    disposables.add(stateEvents.connect())
                    disposables.add(positions.connect())
                    audioPlayer.play()
                },
                Consumer<Throwable> {
                    // error
                    resetPlayer()
                }
            )
        )
    }

    fun postToBridge(data: Map<String, Any>, bridgeView: JsBridgeView) {
        bridgeView.sendEvent("unit_text_page.player", data)
    }

    fun sendTimeUpdate(time: Double?, bridgeView: JsBridgeView) {
        // The page always receives a non-null number, because a null time throws here.
        postToBridge(mapOf("target" to "player", "event" to "timeupdate", "data" to time!!), bridgeView)
    }

    private fun showProgress(currentSecond: Double?, duration: Double) {
        // Progress is a percentage. For example, 30 s of 120 s gives (30 / 120) * 100 = 25.
        progressBar.progress = ((currentSecond!! / duration) * 100).toInt()
        currentTextview.text = DateFormatUtils.formatMinuteSecond(currentSecond.toLong())
        durationTextView.text = DateFormatUtils.formatMinuteSecond(duration.toLong())
    }

    /**
     * Only the progress bar and the icon are reset; the time labels keep their last values.
     */
    fun resetPlayer() {
        progressBar.progress = 0
        controlButton.setImageResource(R.drawable.audio_start)
    }

    fun showResumeIcon() {
        controlButton.setImageResource(R.drawable.audio_resume)
    }

    fun showPauseIcon() {
        controlButton.setImageResource(R.drawable.audio_pause)
    }

    /**
     * Used when there is no audio URL.
     */
    fun showReference() {
        playerLayout.visibility = View.GONE
        referenceTextView.visibility = View.VISIBLE
    }

    fun showHomeworkLayout() {
        startButton.visibility = View.GONE
        homeworkLayout.visibility = View.VISIBLE
    }

    fun showStartButton() {
        startButton.visibility = View.VISIBLE
        homeworkLayout.visibility = View.GONE
    }

    /**
     * Lets the ended subscription react only to ENDED among the three state events.
     */
    private object EndedEventFilter : Predicate<PlayerEvent> {
        override fun test(value: PlayerEvent): Boolean {
            return value == PlayerEvent.ENDED
        }
    }

    /**
     * Passed as onError so that stream errors are dropped instead of reaching RxJava's global
     * error handler.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
        }
    }

    private object IgnoreEndedErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
        }
    }
}
