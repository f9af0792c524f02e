/*
 * Shows a full-screen preview of a courseware item. It reads the courseware from the fragment
 * arguments and picks a request by its runtime type. From the response it shows a video, audio
 * controls or neither, then initializes a JS bridge page with the content. For audio, one button
 * drives an AudioPlayer whose state and time events are published, shared by several subscribers,
 * and connected only after the audio loads. Those events update the progress UI and are forwarded
 * to the page, and the page can seek back through a registered handler. All subscriptions sit in
 * one CompositeDisposable that is cleared on destroy, along with player and video release.
 */
package com.ll100.leaf.ui.teacher_workout

import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import cn.jzvd.Jzvd
import com.franmontiel.fullscreendialog.FullScreenDialogContent
import com.franmontiel.fullscreendialog.FullScreenDialogController
import com.ll100.bang_math.R
import com.ll100.leaf.client.ListenTextRequest
import com.ll100.leaf.client.ReferenceRequest
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.client.SpeechTextRequest2
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.MediaContent3
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.model.MediaElement
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.dialog_unittext_publish_preview)
class UnitTextPreviewFragment : BaseLeafFragment(), FullScreenDialogContent {
    val audioLayout by bindView<LinearLayout>(R.id.audio_layout)
    val bridgeView by bindView<JsBridgeView>(R.id.js_bridge_view)
    val controlButton by bindView<ImageButton>(R.id.study_textable_control)
    val progressBar by bindView<ProgressBar>(R.id.homework_textable_progress)
    val currentTextview by bindView<TextView>(R.id.study_textable_current_time)
    val durationTextView by bindView<TextView>(R.id.study_textable_total_time)
    val videoView by bindView<CommonVideoView>(R.id.reference_video_view)

    var audioPlayer: AudioPlayer? = null
        private set
    private val subscriptions = CompositeDisposable()
    lateinit var courseware: Courseware
    /**
     * loadAction stays a no-op until setupAudio assigns it. clickAction is what the control button
     * runs, and it is reassigned as the player changes state.
     */
    private var loadAction: (() -> Unit) = {}
    private var clickAction: (() -> Unit) = {}

    private fun preparePlayer(mediaUrl: String) {
        // Disposes the listeners from any earlier load, so replaying after ENDED does not stack
        // duplicate subscribers. It also disposes any other subscriptions already held in the same
        // composite.
        subscriptions.clear()

        // Shared streams, connected only once the audio has been prepared
        val player = audioPlayer!!
        // publish() lets every subscriber below attach now, while no events flow until connect()
        // is called after loading. This way all of them see the same stream from its start.
        val activePlayer = PlayerEvents.filtered(player, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
        val activeProgress = PlayerEvents.timeUpdate(player).publish()

        subscriptions.add(activeProgress.subscribe(Consumer { position ->
            this@UnitTextPreviewFragment.updateProgress(position, audioPlayer!!.duration)
        }, IgnoreErrorConsumer()))

        // Each state sets what the next tap does: while playing, a tap pauses; while paused, a tap
        // resumes; after the end, a tap goes through loadAction and reloads the audio from the
        // URL.
        subscriptions.add(activePlayer.subscribe(Consumer {
            when (it) {
                PlayerEvent.PLAYING -> {
                    showPauseButton()
                    clickAction = { audioPlayer!!.pause() }
                }
                PlayerEvent.PAUSED -> {
                    showResumeButton()
                    clickAction = { audioPlayer!!.play() }
                }
                PlayerEvent.ENDED -> {
                    resetProgress()
                    clickAction = { loadAction() }
                }
                else -> {}
            }
        }, Consumer {
            // A stream error resets the UI the same way ENDED does, so the next tap reloads.
            resetProgress()
            clickAction = { loadAction() }
        }))

        // take(1) sends the page at most one "ended" event per load, and errors on this path are
        // ignored.
        subscriptions.add(activePlayer
            .filter(EndedEventFilter())
            .take(1)
            .subscribe(Consumer {
                sendPlayerEvent(mapOf(
                    "target" to "player",
                    "event" to "ended"
                ))
            }, IgnoreErrorHandler()))

        // The first time update of a load is reported to the page once as "playing". Every update
        // is also forwarded as "timeupdate" below.
        subscriptions.add(activeProgress
            .take(1)
            .subscribe(Consumer {
                sendPlayerEvent(mapOf(
                    "target" to "player",
                    "event" to "playing"
                ))
            }))

        subscriptions.add(activeProgress.subscribe(Consumer {
            sendTimeUpdate(it)
        }))

        // The pause icon shows while loading. The button stays disabled from loadAction until
        // doAfterTerminate enables it again, on success or failure.
        showPauseButton()

        player.loadAudio(userBaseActivity, Uri.parse(mediaUrl))
            .doAfterTerminate {
                controlButton.isEnabled = true
            }
            .subscribe(Consumer<Any> {
                // Connecting only after a successful load keeps events from a half-prepared player
                // out of the UI. The connection disposables go into the composite so that clear()
                // cuts them.
                subscriptions.add(activePlayer.connect())
                subscriptions.add(activeProgress.connect())
                audioPlayer!!.play()
            }, Consumer {
                // preparePlayer runs only through loadAction, so clickAction is still the load
                // action here and the next tap retries.
                resetProgress()
                userBaseActivity.showError(it)
            }).addToComposite(subscriptions)
    }

    private fun setupAudio(mediaUrl: String?) {
        // With no URL the audio controls stay hidden, and no player, click listener or seek
        // handler is set up.
        if (mediaUrl == null) {
            audioLayout.visibility = View.GONE
            return
        }

        // A new player is created on each setupAudio call; onDestroyView releases it.
        audioPlayer = AudioPlayer()

        controlButton.setOnClickListener {
            clickAction()
        }

        // Seek requested by the page script
        bridgeView.registerHandler("unit_text.seek") { jsonData ->
            val jsonObject = GsonHelper.fromJson2(jsonData, HashMap::class.java) as HashMap<*, *>
            val time = jsonObject["time"] as Double

            // The handler exists only after the player is created above, so the non-null assertion
            // holds. Seeking also updates the local progress and echoes a timeupdate, which keeps
            // the native controls and the page in step.
            audioPlayer!!.seekToSeconds(time)
            updateProgress(time, audioPlayer!!.duration)
            sendTimeUpdate(time)
        }

        // Disabling the button stops repeated taps from starting parallel loads while the audio is
        // being prepared.
        loadAction = {
            controlButton.isEnabled = false

            preparePlayer(mediaUrl)
        }
        // Audio is not loaded until the first tap.
        clickAction = { loadAction() }
    }

    private fun sendBridgeRequest(action: String, bridgeParams: Map<String, Any>) {
        // Waits for the bridge page to load, within a timeout, before calling the init function.
        // On success the activity's current dialog is dismissed; on failure the error is shown.
        bridgeView.loadWithTimeout().flatMap {
            bridgeView.callJsFunction(action, bridgeParams)
        }.subscribe(Consumer { userBaseActivity.dismissCurrentDialog() }, Consumer { userBaseActivity.showError(it) })
    }

    private fun showVideo(mediaUrl: String?) {
        videoView.visibility = View.VISIBLE
        videoView.playVideo(mediaUrl!!)
    }

    private fun showMedia(mediaUrl: String?, mediaType: MediaKind, action: String, bridgeParams: Map<String, Any>) {
        // Kinds other than video and audio hide both media areas. The bridge page is initialized
        // in every case.
        when (mediaType) {
            MediaKind.video -> {
                audioLayout.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                showVideo(mediaUrl)
            }
            MediaKind.audio -> {
                videoView.visibility = View.GONE
                audioLayout.visibility = View.VISIBLE
                setupAudio(mediaUrl)
            }
            else -> {
                videoView.visibility = View.GONE
                audioLayout.visibility = View.GONE
            }
        }
        sendBridgeRequest(action, bridgeParams)
    }

    private fun loadUnitTextPage() {
        val request = ListenTextRequest()
        request.setPath()
        request.setToken(courseware.token)

        // Results are observed on the main thread because showMedia touches views.
        userBaseActivity.request(request).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                showMedia(it.mediaUrl, it.mediaType, "unit_text_page.init", mapOf("content_html" to it.contentHtml))
            }, Consumer { userBaseActivity.showError(it) }).addToComposite(subscriptions)
    }

    private fun loadReferencePage() {
        val request = ReferenceRequest()
        request.useReferenceEndpoint()
        request.setToken(courseware.token)

        userBaseActivity.request(request).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Unlike the other three loaders, which send only content_html to
                // "unit_text_page.init", this one passes the whole response to
                // "reference_page.init".
                showMedia(it.mediaUrl, it.mediaType, "reference_page.init", mapOf("reference" to it))
            }, Consumer { userBaseActivity.showError(it) }).addToComposite(subscriptions)
    }

    private fun loadUnitTextV2Page() {
        val request = RepeatTextRequest()
        request.useRepeatTextEndpoint()
        request.setToken(courseware.token)

        userBaseActivity.request(request).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                showMedia(it.mediaUrl, it.mediaType, "unit_text_page.init", mapOf("content_html" to it.contentHtml))
            }, Consumer { userBaseActivity.showError(it) }).addToComposite(subscriptions)
    }

    private fun loadPracticePage() {
        val request = SpeechTextRequest2()
        request.setSpeechTextPath()
        request.setToken(courseware.token)

        userBaseActivity.request(request).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                showMedia(it.mediaUrl, it.mediaType, "unit_text_page.init", mapOf("content_html" to it.contentHtml))
            }, Consumer { userBaseActivity.showError(it) }).addToComposite(subscriptions)
    }

    private fun updateProgress(position: Double?, duration: Double) {
        // The progress is a percentage of the duration. For example, position 30 of duration 120
        // gives 30/120*100 = 25. The labels truncate to whole seconds, so 30.7 shows as 30 s.
        progressBar.progress = (position!! / duration * 100).toInt()
        currentTextview.text = DateFormatUtils.formatMinuteSecond(position.toLong())
        durationTextView.text = DateFormatUtils.formatMinuteSecond(duration.toLong())
    }

    fun sendPlayerEvent(data: Map<String, Any>) {
        // All player notifications share one bridge event name, and the page tells them apart by
        // the "event" key.
        bridgeView.sendEvent("unit_text_page.player", data)
    }

    fun sendTimeUpdate(time: Double?) {
        sendPlayerEvent(mapOf(
            "target" to "player",
            "event" to "timeupdate",
            "data" to time!!
        ))
    }

    fun resetProgress() {
        // Only the bar and the icon are reset; the time labels keep their last values.
        progressBar.progress = 0
        controlButton.setImageResource(R.drawable.audio_start)
    }

    fun showResumeButton() {
        controlButton.setImageResource(R.drawable.audio_resume)
    }

    fun showPauseButton() {
        controlButton.setImageResource(R.drawable.audio_pause)
    }

    fun loadCourseware() {
        // The first matching branch wins, so a courseware matching several types loads the
        // earliest page listed. A type matching none loads nothing.
        when (courseware) {
            is MediaContent4 -> loadReferencePage()
            is MediaContent -> loadUnitTextPage()
            is MediaElement -> loadUnitTextV2Page()
            is MediaContent3 -> loadPracticePage()
        }
    }

    override fun onDestroyView() {
        // Subscriptions are cleared before the player is released, so no callback reaches a
        // released player or destroyed views.
        subscriptions.clear()
        audioPlayer?.release()
        Jzvd.releaseAllVideos()

        super.onDestroyView()
    }

    override fun onLoadData() {
        super.onLoadData()

        // The cast is non-nullable, so a missing or wrong argument throws here instead of loading.
        courseware = arguments?.getSerializable("courseware") as Courseware

        loadCourseware()
    }

    /**
     * Empty implementations: returning false from onConfirmClick and onDiscardClick means this fragment handles none of
     * those callbacks.
     */
    override fun onDialogCreated(source: FullScreenDialogController?) {}

    override fun onConfirmClick(source: FullScreenDialogController?): Boolean {
        return false
    }

    override fun onDiscardClick(source: FullScreenDialogController?): Boolean {
        return false
    }

    /**
     * IgnoreErrorConsumer and IgnoreErrorHandler behave the same: each swallows the error so that
     * the stream does not report it.
     */
    internal class IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) { }
    }

    internal class IgnoreErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) { }
    }

    /**
     * Passes only ENDED events and is used to send the single "ended" notification to the page.
     */
    internal class EndedEventFilter : Predicate<PlayerEvent> {
        override fun test(event: PlayerEvent): Boolean {
            return event == PlayerEvent.ENDED
        }
    }
}
