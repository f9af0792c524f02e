/*
 * Runs a reading-aloud screen on top of RepeatTextActivity2. loadPage fetches the speech text by
 * the homework's courseware token and stores it as both speakableText and courseware. Starting a
 * recording keeps the screen on, resets the evaluator and reports through observeRecording whether
 * the start step succeeded. The page then switches between a score panel in refreshPage and a
 * recording panel in setItemPlayed for the current index.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechTextRequest2
import com.ll100.leaf.model.MediaContent3
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakableScoreView
import com.ll100.leaf.utils.SpentTimer
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class SpeechTextActivity : RepeatTextActivity2() {
    override fun loadPage(): Observable<String> {
        val request = SpeechTextRequest2()
        request.setSpeechTextPath()
        request.setToken(homework.coursewareToken)

        // The mapped "OK" only signals that both fields are set, and callers get no content from
        // it.
        return this.request(request).map(object : Function<MediaContent3, String> {
            override fun apply(mediaContent: MediaContent3): String {
                speakableText = mediaContent
                courseware = mediaContent
                return "OK"
            }
        })
    }

    override fun observeRecording(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The !! throws if evaluator is still null when recording is requested.
        evaluator!!.reset()
        // Emits exactly one value and then completes. It sends true after the header timer
        // restarts and false after the error is shown, so a failed start reaches subscribers as
        // false rather than as onError.
        return Observable.create(object : ObservableOnSubscribe<Boolean> {
            override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
                // Moving to the main thread lets the header timer and the error display touch
                // views.
                okOnMainThread().observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<String> {
                    override fun accept(s: String) {
                        headerView.resetAndStartSpentTimer()
                        subscriber.onNext(true)
                        subscriber.onComplete()
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        showError(throwable)
                        subscriber.onNext(false)
                        subscriber.onComplete()
                    }
                })
            }
        })
    }

    override fun getEntryView(index: Int): SpeakableController {
        throw NotImplementedError("should never invoke!")
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle(homework.coursewareName)
        showProgress("正在加载数据...")
        initSpeechEngine()
        submitRepeatText()
        sectionTitle.text = "课本朗读"
    }

    override fun refreshPage() {
        notifyRecordingProgress(currentIndex, true, true)
        switchPanel(SpeakableScoreView(this@SpeechTextActivity))
    }

    override fun setItemPlayed(index: Int, seek: Boolean) {
        // The seek flag is ignored, and only the index and the panel change.
        currentIndex = index
        notifyRecordingProgress(currentIndex, false, true)
        switchPanel(RecordingSpeakableView(this@SpeechTextActivity))
    }

    override fun finishSpeaking() {
        // Empty positions are published before the inherited finishing logic runs.
        publishPositionsChanged(HashMap(), ArrayList(), true)
        super.finishSpeaking()
    }
}
