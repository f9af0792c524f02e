/*
 * Shows a test paper's revision pages, and from the last page submits the answers held in the
 * input store. Intent extras are read in loadIntentExtras, which passes the entries and revision
 * records to loadEntries. The showRevisionItems override builds the pages with those records. A
 * successful submit posts the returned answer sheet on the EventBus and opens RevisionDialog. The
 * dialog's two callbacks either relaunch this activity with chosen records or dismiss it and
 * finish. Cached answer audio is dropped once the request ends.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import com.ll100.leaf.app.showMessage
import com.ll100.leaf.client.RequestBuilder
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.utils.AudioCache
import timber.log.Timber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import java.io.Serializable

class RevisionPageActivity : BaseActivity() {

    lateinit var testPaper: TestPaper
    var answerSheet: AnswerSheet? = null
    lateinit var homeworkPaper: HomeworkPaperStatistic

    override fun loadIntentExtras() {
        // testPaper and homeworkPaper must be present, because the !! throws when either extra is
        // missing; answerSheet may be absent and stays null, and a missing revisionItems extra
        // becomes an empty list.
        testPaper = intentExtra("testPaper")!! as TestPaper
        answerSheet = intentExtra("answerSheet") as AnswerSheet?
        revisionItems = intentExtra("revisionItems") as List<AnswerRecord3>? ?: ArrayList<AnswerRecord3>()
        homeworkPaper = intentExtra("homeworkPaper")!! as HomeworkPaperStatistic

        Timber.d("TestPaper: %s", testPaper.id)
        loadEntries(testPaper.entries, revisionItems)
        updateTitle(testPaper.name)
    }

    override fun showRevisionItems(entries: List<PaperItem>, revisionItems: List<AnswerRecord3>) {
        super.showRevisionItems(entries, revisionItems)

        showPages(TestablePages.create(entries, null, null, this, pageOptions(), revisionItems))
    }

    override fun onPageSelected(i: Int) {
        super.onPageSelected(i)

        // The submit action is set up only when the last page is selected; with 5 pages, that is
        // index 4. Selecting earlier pages does not hide it here, so once shown it stays visible.
        if (i >= pageCount() - 1) {
            actionTextView()!!.visibility = View.VISIBLE
            actionTextView()!!.text = "提交"

            actionTextView()!!.setOnClickListener {
                submitAnswers()
            }
        }
    }

    private fun submitAnswers() {

        // An empty input map stops submission with a message, so a blank paper is never sent.
        if (inputStore().inputs().values.isEmpty()) {
            showMessage("不能交白卷")
            return
        }

        submit()
    }

    fun submit() {
        showProgress("正在提交答案")

        // The request carries the homework paper and every input value current at submit time.
        execute(RequestBuilder().apply {
            prepare().withPaper(homeworkPaper).withInputs(inputStore().inputs().values.toList())
        }).observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action {
                    hideProgress()
                    // doFinally runs after success or error, so progress is hidden and each
                    // input's cached answer audio is removed in both cases.
                    inputStore().inputs().values.forEach { AudioCache.remove(it.answerAudioUrl) }
                })
                .subscribe(Consumer<AnswerSheet> {
                    answerSheet = it
                    EventBus.getDefault().post(answerSheet)
                    val questionIds = inputStore().inputs().values.map { it.questionId }
                    // The dialog gets the ids of the answered questions together with the revision
                    // records and the two callbacks below.
                    RevisionDialog(this, answerSheet, questionIds, createRevisionAction(), createDismissAction(), revisionItems as MutableList<AnswerRecord3>).show()
                }, Consumer<Throwable> {
                    handleError(it)
                })



    }

    fun createRevisionAction(): (List<AnswerRecord3>) -> Unit {
        // The activity is relaunched for another round with the chosen records and "testing" set
        // to true. No answerSheet extra is passed, so the new instance starts with answerSheet
        // null. This instance finishes straight away.
        return { items ->
            startActivityForResult(intentFor<RevisionPageActivity>(
                    "testPaper" to testPaper, "homeworkPaper" to homeworkPaper, "testing" to true, "revisionItems" to items as Serializable), 0)
            finish()
        }
    }

    fun createDismissAction(): (RevisionDialog) -> Unit {
        // Dismissing through this callback also closes the activity.
        return { dialog ->
            dialog.dismiss()
            finish()
        }
    }
}
