/*
 * Loads the speech-text material for the current homework's courseware and applies it as a record,
 * mapping the result to an empty string. Unlike the repeat-text screen, it builds no item
 * controllers, because createItem throws. Checking an item refreshes it, saves the page list with
 * false and adds a RecordingSpeakableView listener. Finishing saves the page list with true.
 */
package com.ll100.leaf.ui.student_homework

import android.os.Bundle
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import org.jetbrains.anko.startActivityForResult

class SpeakablePreviewSpeechActivity : BaseSpeakableActivity() {

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        setLoadingTitle("")
        showLoadingMessage("正在加载数据...")
        showLoading()

        pages.startButton.setOnClickListener {
            analytics().track("学生开始作业练习", currentHomework().courseware, currentAssignable(), currentHomework())
            startActivityForResult<SpeechTextActivity>(0)
        }
    }

    override fun loadData(): Observable<String> {
        val request = SpeechTextRequest()
        request.params().courseware = currentHomework().courseware
        return invokeRequestBackground(request).map {
            applyRecord(it)
            ""
        }
    }

    override fun onItemChecked(index: Int, checked: Boolean) {
        refreshItem(index)
        // Saves the page list with false on each check; onFinish saves with true.
        saveState(pageList(), false)
        // Each check adds another listener tied to this activity.
        addListener(RecordingSpeakableView(this))
    }

    override fun createItem(index: Int): SpeakableController {
        // Throws NotImplementedError whenever it is called.
        throw NotImplementedError("should never invoke!")
    }

    override fun onResetData() {
        clearState(HashMap(), ArrayList())
        super.onResetData()
    }

    override fun onFinish() {
        saveState(pageList(), true)
    }
}
