/*
 * Shows the speaking-record history for one courseware and returns the record head the user taps.
 * The courseware arrives as a serializable extra, and its id selects the records in a
 * SpeakableRecordHeadsRequest. The loaded heads fill the list once; there is no refresh. A tap
 * ends the screen with result code 105 and the chosen head in the result intent.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeakableRecordHeadsRequest
import com.ll100.leaf.model.Courseware
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_answer_sheet_history)
class SpeakableRecordListHistoryActivity : AuthenticatedActivity() {

  val recycleView: RecyclerView by bindView(R.id.answer_sheet_history_recycle)
  lateinit var courseware: Courseware

  companion object {
    val RESULT_CODE = 105
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    // Throws if the intent has no extras, and also if "courseware" is missing or is not a
    // Courseware.
    courseware = intent.extras!!.getSerializable("courseware") as Courseware
    setToolbarTitle(courseware.name)

    val req = SpeakableRecordHeadsRequest().apply {
      setRecordHeadsPath()
      setSpeakableTextId(courseware.id)
    }

    request(req)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ speakableRecordHeads ->
        with(courseware) {
          // Within with, this is the courseware handed to the adapter, so the layout manager needs
          // the activity-qualified this.
          recycleView.adapter = SpeakableRecordHistoryAdapter(speakableRecordHeads, this) { speakableRecordHead ->
            val resultIntent = Intent()
            resultIntent.putExtra("speakableRecordHead", speakableRecordHead)
            setResult(RESULT_CODE, resultIntent)
            finish()
          }
          recycleView.layoutManager = LinearLayoutManager(this@SpeakableRecordListHistoryActivity)
        }
      }, { throwable ->
        showError(throwable)
      })
  }

}
