/*
 * Lists speakable records for one courseware of a schoolbook, both passed as serializable intent
 * extras, and returns the one the user taps. onCreate reads the extras, sets the title and fetches
 * the records in the background. The list is built on the main thread. A tap puts the chosen
 * record under "speakableRecord", sets resultCode and finishes the activity.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotterknife.bindView
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.SpeakableRecordsRequest
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.io.Serializable

@ContentLayout(R.layout.activity_answer_sheet_history)
class SpeakableRecordListHistoryActivity : BaseActivity() {
    val recycleView by bindView<RecyclerView>(R.id.answer_sheet_history_recycle)

    lateinit var schoolbook : Schoolbook
    lateinit var courseware : Courseware

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras must be present and of the right type, otherwise these lines throw.
        schoolbook = this.intent.extras.getSerializable("schoolbook") as Schoolbook
        courseware = this.intent.extras.getSerializable("courseware") as Courseware
        toolbarTitle = courseware.name

        val request = SpeakableRecordsRequest()
        request.prepare().schoolbook(schoolbook).courseware(courseware)

        // The result is observed on the main thread because the subscriber sets the adapter and
        // layout manager on the RecyclerView.
        invokeRequestBackground(
                request
        ).observeOn(
                AndroidSchedulers.mainThread()
        ).subscribe(
                Consumer<ArrayList<SpeakableRecord>> {
                    // The selection callback sends the chosen record back to the caller and closes
                    // this screen.
                    records ->
                        val adapter = SpeakableRecordAdapter(records, courseware, didSelectRecord = {
                            speakableRecord ->
                            val intent = Intent()
                            intent.putExtra("speakableRecord", speakableRecord as Serializable)
                            setResult(resultCode, intent)
                            finish()
                        })
                        recycleView.adapter = adapter
                        recycleView.layoutManager = LinearLayoutManager(this)
                },
                Consumer<Throwable> {
                    // Request failures are only shown to the user, and the list stays without an
                    // adapter.
                    error ->
                        showError(error)
                }
        )
    }

    companion object {
        // Result code sent back together with the selected record
        var resultCode = 105
            /**
             * The private setter keeps the value read-only for code outside the class.
             */
            private set
    }
}
