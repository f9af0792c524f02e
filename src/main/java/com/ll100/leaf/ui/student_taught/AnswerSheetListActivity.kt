/*
 * Shows the answer sheet history of one test paper and returns the sheet the user picks to the
 * activity that started this one. onSafeCreate reads the paper from the intent, sets it as the
 * toolbar title and requests the sheet heads for the paper's id. On the main thread it then fills
 * the RecyclerView. Choosing a row sets a result and finishes; a failed request goes to showError.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.AnswerSheetHeadsRequest
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.properties.ReadOnlyProperty
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_answer_sheet_history)
class AnswerSheetListActivity : AuthenticatedActivity() {

    private val recycleViewDelegate: ReadOnlyProperty<AnswerSheetListActivity, RecyclerView> = bindView(R.id.answer_sheet_history_recycle)
    val recycleView: RecyclerView by recycleViewDelegate

    lateinit var testPaper: TestPaper

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        // Both extras must be present. extras is forced with !!, and the non-null casts throw if a
        // value is missing or has another type.
        testPaper = intent.extras!!.getSerializable("testPaper") as TestPaper
        var schoolbook = intent.extras!!.getSerializable("schoolbook") as Schoolbook

        setToolbarTitle(testPaper.name)

        AnswerSheetHeadsRequest().apply {
            setAnswerSheetHeadsPath()
            setTestPaperId(testPaper.id)

        }.let { request(it) }.observeOn(AndroidSchedulers.mainThread()).subscribe({ answerSheetHeads ->
            recycleView.adapter = AnswerSheetHistoryAdapter(answerSheetHeads, testPaper, this) { answerSheetHead: AnswerRecord ->
                val intent = Intent()
                intent.putExtra("answerSheetHead", answerSheetHead)
                setResult(TestPaperActivity.answerSheetResultCode, intent)
                finish()
            }
            recycleView.layoutManager = LinearLayoutManager(this)
        }, { e ->
            showError(e)
        })
    }
}
