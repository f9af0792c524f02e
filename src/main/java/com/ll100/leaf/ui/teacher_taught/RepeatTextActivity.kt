/*
 * Shows a courseware's read-along text on the shared teacher-taught page. loadPage sets the
 * scoring standard, fetches the repeat text by token, stores it in speakableText and emits "OK".
 * Recording is always reported as available and pull to refresh does nothing. Tapping the redo
 * area opens RepeatTextTestingActivity with the courseware and schoolbook.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import com.ll100.leaf.client.RepeatTextRequest2
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class RepeatTextActivity : TeacherTaughtBaseActivity() {
  override fun loadPage(): Observable<String> {
    scoreConfig = courseware.standard

    return request(RepeatTextRequest2().apply {
      setPath()
      setToken(courseware.token)
    }).map { repeatText ->
      speakableText = repeatText
      "OK"
    }
  }

  private fun startRepeatTesting() {
    val params = arrayOf(
      "courseware" to courseware,
      "schoolbook" to schoolbook,
    )
    startActivityForResult(intentFor<RepeatTextTestingActivity>(*params), 0)
  }

  override fun observeRecording(): Observable<Boolean> {
    return Observable.just(true)
  }

  override fun getEntryView(index: Int): SpeakableController {
    throw NotImplementedError("should never invoke!")
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    // Joins with " - ": a subhead "Unit 1" gives "课本跟读 - Unit 1", while a null subhead leaves only
    // the first part.
    coursewareTypeTitle.text = listOfNotNull("课本跟读", courseware.subhead).joinToString(" - ")

    footerSection.redoInfoLayout.setOnClickListener {
      startRepeatTesting()
    }
  }

  override fun refreshPage() {
    // 此页面不需要响应滑动刷新
  }

  override fun setItemPlayed(index: Int, seek: Boolean) {
    // Only records the index; seek is ignored.
    currentIndex = index
  }
}
