/*
 * Drives a repeat-after-me study page on top of SpeakableActivity. loadData looks up RepeatText
 * coursewares for the current audio question and student, keeps the first match and its standard,
 * then fetches its repeat text and saves it as the record. prepareAudio resolves to one true or
 * false once the player reports PREPARED. createSpeakableItem builds a per-item player whose
 * completion switches the panel to recording.
 */
package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.CoursewaresRequest
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.model.MediaElement
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function

class RepeatTextActivity : SpeakableActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbarTitle = ""
    }

    override fun loadData(): Observable<String> {
        val request = CoursewaresRequest()
        request.prepare().type("RepeatText").question(audioQuestion()).student(currentStudent())

        // An empty list becomes an error carrying the shown message, so the map below runs only
        // after the second request succeeds; when several coursewares match, only the first is
        // used.
        return invokeRequestBackground(request).flatMap(Function<ArrayList<Courseware>, Observable<MediaElement>> { coursewares ->
            if (coursewares.isEmpty()) {
                Observable.error<MediaElement>(RuntimeException("无法找到对应课件!"))
            } else {
                this@RepeatTextActivity.courseware = coursewares[0]
                standard = this@RepeatTextActivity.courseware.standard

                val submitRequest = RepeatTextRequest()
                submitRequest.prepare().courseware(this@RepeatTextActivity.courseware)

                invokeRequestBackground<MediaElement>(submitRequest)
            }}).map(Function<MediaElement, String> { repeatText ->
            saveRecord(repeatText)
            ""
        })
    }

    override fun onSpeakingChanged(index: Int, checked: Boolean) {
        // Only a checked item moves the player to that clip's start time; an unchecked one is just
        // highlighted.
        if (checked) {
            val cp = items()[index] as MediaClip
            audioPlayer().seekTo(cp.time)
        }

        highlight(index)
        addListener(CoursewareEvaluatorPanel(this))
    }

    override fun prepareAudio(): Observable<Boolean> {
        super.prepareAudio()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // speechRecognizer() must be non-null here, or the !! throws before any stream is
        // returned.
        speechRecognizer()!!.reset()
        // Emits true once the audio is prepared, false on error
        val promise = Observable.create<Boolean> { subscriber ->
            AudioPlayerEvents.waitFor(audioPlayer(), PlayState.PREPARED)
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                                onAudioPrepared()

                                subscriber.onNext(true)
                                subscriber.onComplete()
                            }, {
                                handleError(it)

                                subscriber.onNext(false)
                                subscriber.onComplete()
                            })

            // Loading starts after the PREPARED subscription is in place, so the event cannot be
            // missed; a null audio URL passes null to load.
            audioPlayer().load(audioQuestion().audioUrl?.let { Uri.parse(it) })
        }

        return promise
    }

    override fun createSpeakableItem(index: Int): SpeakableController {
        val item = items()[index] as MediaClip
        val player = SpeakablePlayer(item, audioPlayer())

        player.speakEvents().subscribe({}, { error ->
            showSpeakError(error)
        })

        player.playEvents().subscribe({}, { error ->
            handleError(error)
        }, {
            // When the clip's playback completes, the panel switches to recording.
            addListener(RecordingSpeakableView(this@RepeatTextActivity))
        })

        // Each new item replaces stopAction, so a stop request reaches the latest player.
        stopAction = {
            player.stop()
        }

        playItem(index, false)

        return player
    }

    override fun onSubmit() {
        // Results are reset to empty before the base submit runs.
        saveResults(HashMap(), ArrayList())

        super.onSubmit()
    }

    override fun onNext() {
        playItem(lastIndex(), true)
        addListener(CoursewareEvaluatorPanel(this))
    }
}
