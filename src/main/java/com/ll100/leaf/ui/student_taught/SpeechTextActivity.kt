/*
 * Builds the entry screen for a textbook-reading courseware on top of SpeakableStudyActivity. It
 * loads the speech text by the courseware token, shows the title and estimated time, and launches
 * SpeechTextTestingActivity for recording. Item playback only tracks the index, recording just
 * emits true, and entry views are never expected to be requested. Redo first checks that the
 * account is subscribed to the courseware's ticket code.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.MediaContent3
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import io.reactivex.functions.Function
import org.jetbrains.anko.startActivityForResult

class SpeechTextActivity : SpeakableStudyActivity() {

  override fun refreshPage(){
  }

  private fun startTest() {
    startActivityForResult<SpeechTextTestingActivity>(0,
      "courseware" to courseware,
      "schoolbook" to schoolbook
    )
  }

  override fun setItemPlayed(index: Int, seek: Boolean) {
    currentIndex = index
  }

  override fun getEntryView(index: Int): SpeakableController {
    throw NotImplementedError("should never invoke!")
  }

  override fun loadPage(): Observable<String> {
    scoreType = courseware.standard
    val req = SpeechTextRequest().apply {
      usePathSpeechText()
      setToken(courseware.token)
    }
    // Stores the result in speakableText as a side effect and emits the fixed string "OK", so
    // subscribers only learn that loading finished.
    return request(req)
      .map(Function {
        repeatText: MediaContent3 ->
        speakableText = repeatText
        "OK"
      })
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    // listOfNotNull drops a null subhead, so the title is either the fixed label alone or the
    // label, " - ", and the subhead.
    coursewareTypeTitle.setText(listOfNotNull("课本朗读", courseware.subhead).joinToString(" - "))
    startSection.showCoursewareEstimateTime(courseware)
    startSection.startButton.setOnClickListener {
      startTest()
    }
    redoSection.redoButton.setOnClickListener {
      if (!account.subscribed(courseware.ticketCode)) {
        val dialog = AccountReminderDialog(this, accountState, account, courseware.ticketCode)
        dialog.show()
        return@setOnClickListener
      }
      startTest()
    }
  }

  override fun observeRecording(): Observable<Boolean> {
    return Observable.just(true)
  }
}
