/*
 * Runs a speech-text homework page on top of BaseSpeechActivity. It loads the courseware's speech
 * text and stores it with applyRecord, then swaps the panel under the list as items are checked
 * and finished. startRecognition turns the recognition stream into a single true or false, so
 * callers wait for one outcome rather than handle errors. createItem throws if it is called.
 */
package com.ll100.leaf.ui.student_homework

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.EvaluatorPlaybackView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class SpeechTextActivity : BaseSpeechActivity() {
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        setLoadingTitle("")
        showLoadingMessage("正在加载数据...")
        showLoading()

        loadCourseware()
    }

    override fun loadData(): Observable<String> {
        val request = SpeechTextRequest()
        request.params().courseware = homework.courseware
        // The response is stored through applyRecord; the empty string that is emitted only marks
        // completion.
        return invokeRequestBackground(request).map {
            applyRecord(it)

            ""
        }
    }

    override fun onItemChecked(index: Int, checked: Boolean) {
        refreshItem(index)
        // The second argument is false while an item is in progress; onFinish passes true once it
        // is done.
        saveState(pageList(), false)
        addListener(RecordingSpeakableView(this))
    }

    override fun startRecognition(): Observable<Boolean> {
        super.startRecognition()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        recognizer()!!.reset()

        // Emits true once recognition finishes, false if it fails
        return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            recognition().observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<String> { _ ->
                onRecognitionResult()

                emitter.onNext(true)
                emitter.onComplete()
            }, Consumer<Throwable> {
                // A recognition error is shown and becomes false followed by completion, instead
                // of failing the returned stream.
                showError(it)
                emitter.onNext(false)
                emitter.onComplete()
            })
        })
    }

    override fun createItem(index: Int): SpeakableController {
        throw NotImplementedError("should never invoke!")
    }

    override fun onResetData() {
        // State is cleared with empty collections before the base reset runs.
        clearState(HashMap(), ArrayList())
        super.onResetData()
    }

    override fun onFinish() {
        saveState(pageList(), true)
        addListener(EvaluatorPlaybackView(this))
    }
}
