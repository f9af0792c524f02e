/*
 * Lists the answer sheets for one test paper and schoolbook, both read from the launching intent,
 * and returns the one the user picks as the activity result. The sheets are fetched once on
 * create, and the list is filled in on the main thread.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AnswerSheetListRequest
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_answer_sheet_history)
class AnswerSheetListActivity : BaseActivity() {

    val recycleView by bindView<RecyclerView>(R.id.answer_sheet_history_recycle)

    lateinit var testPaper: TestPaper

    lateinit var schoolbook: Schoolbook

    override fun onHandleCreate(bundle: Bundle?) {
        super.onHandleCreate(bundle)

        // Both extras must be supplied by the caller; if either is missing, this line or the next
        // throws.
        testPaper = intent.extras.getSerializable("testPaper") as TestPaper
        schoolbook = intent.extras.getSerializable("schoolbook") as Schoolbook

        setToolbarTitle(testPaper.name)

        request(AnswerSheetListRequest().apply {
            prepare().setSchoolbook(schoolbook).setTestPaper(testPaper)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            recycleView.adapter = AnswerSheetAdapter(it, testPaper, this@AnswerSheetListActivity, { answerSheet ->
                val data = Intent()
                data.putExtra("answerSheet", answerSheet)
                // The caller identifies this result by TestPaperActivity's code and reads the
                // chosen sheet under the "answerSheet" key.
                setResult(TestPaperActivity.answerSheetResultCode, data)

                finish()
            })
            recycleView.layoutManager = LinearLayoutManager(this@AnswerSheetListActivity)
        }, { error ->
            showError(error)
        })
    }
}
