/*
 * Entry screen for a text courseware, built on SpeakableStudyActivity. loadPage fetches the
 * speakable text by the courseware token and stores it, while the recording, refresh and per-item
 * hooks do nothing or are unsupported. The start button always opens RepeatTextTestingActivity,
 * but the redo button opens it only for accounts subscribed to the courseware's ticket code and
 * otherwise shows the account reminder dialog.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import com.ll100.leaf.client.RepeatTextRequest2
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class RepeatTextActivity : SpeakableStudyActivity() {

  /**
   * Passes the courseware and schoolbook as intent extras under those keys, using request code 0.
   */
  private fun launchTestingActivity() {
    startActivityForResult(intentFor<RepeatTextTestingActivity>(
      "courseware" to courseware,
      "schoolbook" to schoolbook
    ), 0)
  }

  override fun loadPage(): Observable<String> {
    // scoreType is set from courseware.standard before the request, and the text is stored before
    // the mapped "OK" is emitted.
    scoreType = courseware.standard
    val request = RepeatTextRequest2()
    request.setPath()
    request.setToken(courseware.token)
    return request(request).map {
      speakableText = it
      "OK"
    }
  }

  override fun observeRecording(): Observable<Boolean> {
    // Emits true at once, so recording here never waits on any setup.
    return Observable.just(true)
  }

  override fun refreshPage() {
    // do nothing
  }

  override fun setItemPlayed(index: Int, seek: Boolean) {
    currentIndex = index
  }

  override fun getEntryView(index: Int): SpeakableController {
    // Throws NotImplementedError whenever it is called.
    throw NotImplementedError("should never invoke!")
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    // listOfNotNull drops only a null subhead. A null subhead gives the label alone, while an
    // empty subhead still adds a trailing " - ".
    coursewareTypeTitle.text = listOfNotNull("课本跟读", courseware.subhead).joinToString(" - ")

    startSection.showCoursewareEstimateTime(courseware)
    startSection.startButton.setOnClickListener {
      launchTestingActivity()
    }
    redoSection.redoButton.setOnClickListener {
      if (account.subscribed(courseware.ticketCode)) {
        launchTestingActivity()
      } else {
        AccountReminderDialog(this, accountState, account, courseware.ticketCode).show()
      }
    }
  }
}
