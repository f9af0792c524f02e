/*
 * Shows a read-aloud courseware page without recording on it. loadPage sets scoreConfig from the
 * courseware standard, then fetches the text and stores it in speakableText. Recording happens in
 * SpeechTextTestingActivity, which the redo layout launches. Here observeRecording succeeds at
 * once and getEntryView throws if called.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class SpeechTextActivity : TeacherTaughtBaseActivity() {

  override fun loadPage(): Observable<String> {
    // scoreConfig is set before the request is sent, so it is already in place when the text
    // arrives.
    scoreConfig = courseware.standard
    val form = SpeechTextRequest().apply {
      usePathSpeechText()
      setToken(courseware.token)
    }
    return request(form).map { repeatText ->
      speakableText = repeatText
      "OK"
    }
  }

  override fun observeRecording(): Observable<Boolean> {
    // There is no audio to preload, so it reports ready right away.
    return Observable.just(true)
  }

  override fun getEntryView(index: Int): SpeakableController {
    // Calling this throws NotImplementedError, so the base class must not ask this page for entry
    // views.
    throw NotImplementedError("should never invoke!")
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    // listOfNotNull drops a null subhead, so the title is the label alone, with no dangling " - ".
    coursewareTypeTitle.text = listOfNotNull("课本朗读", courseware.subhead).joinToString(" - ")
    footerSection.redoInfoLayout.setOnClickListener {
      startSpeechTesting()
    }
  }

  override fun refreshPage() {
  }

  override fun setItemPlayed(index: Int, seek: Boolean) {
    currentIndex = index
  }

  private fun startSpeechTesting() {
    // Passes courseware and schoolbook as extras and starts the activity with request code 0.
    startActivityForResult(
      intentFor<SpeechTextTestingActivity>(
        "courseware" to courseware,
        "schoolbook" to schoolbook
      ), 0
    )
  }
}
