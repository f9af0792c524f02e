/*
 * Loads the repeat-text material for the current homework's courseware, keeps it in data and
 * applies it as a record, then builds one SpeakablePlayer per MediaClip item, all sharing
 * speechPlayer(). Checking an item moves that shared player to the clip's start time. The start
 * button launches RepeatTextActivity for a result with request code 0. Reset clears state before
 * the base reset runs, and finishing saves the page list with the flag true.
 */
package com.ll100.leaf.ui.student_homework

import android.os.Bundle
import com.ll100.leaf.model.MediaElement
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivityForResult

class SpeakablePreviewRepeatTextActivity : BaseSpeakableActivity() {
    lateinit var data: MediaElement

    /**
     * Subscriber objects that drop their values, so that only errors are handled by the
     * subscriptions in createItem.
     */
    private object NoOpAction: Action {
        override fun run() {
        }
    }

    private object IgnoreBooleanConsumer: Consumer<Boolean> {
        override fun accept(t: Boolean) {
        }
    }

    private object IgnoreIntegerConsumer: Consumer<Int> {
        override fun accept(t: Int) {
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        setLoadingTitle("")
        showLoadingMessage("正在加载数据...")
        showLoading()

        pages.startButton.setOnClickListener {
            analytics().track("学生开始作业练习", currentHomework().courseware, currentAssignable(), currentHomework())
            startActivityForResult<RepeatTextActivity>(0)
        }
    }

    override fun loadData(): Observable<String> {
        val request = RepeatTextRequest()
        request.params().courseware = currentHomework().courseware
        // The mapped value is always an empty string, so the emission only signals that loading
        // finished; data must be set here before any code reads it.
        return invokeRequestBackground(request).map {
            data = it
            applyRecord(it)

            ""
        }
    }

    override fun onItemChecked(index: Int, checked: Boolean) {
        // Only a check moves the player; unchecking just refreshes the row.
        if (checked) {
            // Assumes every item is a MediaClip; any other type throws ClassCastException.
            val item = items()[index] as MediaClip
            speechPlayer().playFrom(item.time)
        }

        refreshItem(index)
    }

    override fun createItem(index: Int): SpeakableController {
        val item = items()[index] as MediaClip
        val speakable = SpeakablePlayer(item, speechPlayer())

        // State-stream errors go to onLoadError, while progress-stream errors go to showError.
        speakable.stateChanges().subscribe(IgnoreBooleanConsumer, Consumer<Throwable> { onLoadError(it) })
        speakable.progressChanges().subscribe(IgnoreIntegerConsumer, Consumer<Throwable> { showError(it) }, NoOpAction)
        // Each created player is released through the registered cleanup.
        addCleanup { speakable.release() }

        saveState(index, false)

        return speakable
    }

    override fun onResetData() {
        // Passes new empty collections, so nothing from before the reset is kept.
        clearState(HashMap(), ArrayList())
        super.onResetData()
    }

    override fun onFinish() {
        saveState(pageList(), true)
    }
}
