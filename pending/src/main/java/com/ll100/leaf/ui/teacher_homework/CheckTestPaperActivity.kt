/*
 * Lists the test paper's questions that still have student inputs waiting to be graded, and lets
 * the teacher open each one for grading. A refresh fetches the answer sheets and the test paper
 * together and stores both. rebuildPages then groups pending inputs by question and keeps only the
 * paper pages for those questions, and bindRecycleAdapter shows them. Results from
 * CheckQuestionActivity strip graded inputs from the loaded sheets, the pages are rebuilt, and the
 * screen closes once none remain. answerSheets and testPaper must be loaded before any rebuild.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AnswerSheetsRequest
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.model.UserInputStatus
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.ui.common.testable.CheckListPage
import com.ll100.leaf.ui.common.testable.CheckPage
import com.ll100.leaf.ui.common.testable.EntryListBuilder
import com.ll100.leaf.ui.common.testable.PartitionPage
import com.ll100.leaf.ui.common.testable.buildEntryPages
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import java.io.Serializable

@ContentLayout(R.layout.activity_homework_check_preview)
class CheckTestPaperActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    private val questionIds = ArrayList<Long>()
    /**
     * Maps a question id to the answer sheets that hold at least one pending input for it; it is
     * rebuilt from scratch by rebuildPages and passed to the adapter.
     */
    val answerSheetsByQuestionId: MutableMap<Long, MutableSet<AnswerSheet>> = HashMap()
    private val pages = ArrayList<PartitionPage>()

    lateinit var homework: CoursewareDetail
    lateinit var testPaper: TestPaper
    lateinit var answerSheets: java.util.ArrayList<AnswerSheet>
    lateinit var suiteRepo: SuiteRepo
    var workathoners: ArrayList<ClassStudent> = arrayListOf()

    val checkPreviewRecycleView by bindView<RecyclerView>(R.id.homework_check_preview_recycle)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.homework_check_swipe_to_refresh)

    companion object RequestCodes {
        // Also used as the request code when CheckQuestionActivity is launched.
        var checkedResultCode = 101
        var uncheckedResultCode = 103
    }

    override fun initialize(savedInstanceState: Bundle?) {
        super.initialize(savedInstanceState)
        homework = intent.getSerializableExtra("homework") as CoursewareDetail
        workathoners = intent.getSerializableExtra("workathoners") as ArrayList<ClassStudent>
        setupTitle("请批改主观题")
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the layout can show the spinner; onRefresh is called
        // directly to start the load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Removes every listed questionInputId from all sheets, e.g. listing 7 and 9 drops those
        // inputs wherever they appear, so they no longer count as pending.
        if (resultCode == checkedResultCode) {
            var checkedQuestionInputIds = data?.getSerializableExtra("checkedQuestionInputIds") as ArrayList<Long>
            answerSheets.forEach { answerSheet ->
                answerSheet.userInputs = answerSheet.userInputs.filter {
                    !checkedQuestionInputIds.contains(it.questionInputId)
                } as MutableList<UserInput>
            }
        } else if (resultCode == uncheckedResultCode) {
            // Sheets whose id is a mapping key keep their inputs for the question; every other
            // sheet loses all inputs with that questionId (0 if the extra is absent).
            var uncheckedQuestionMapping = data?.getSerializableExtra("uncheckedQuestionMapping") as MutableMap<Long, List<Long>>
            val questionId = data!!.getLongExtra("questionId",0)
            answerSheets.filter {
                !uncheckedQuestionMapping.containsKey(it.id)
            }.forEach { answerSheet ->
                answerSheet.userInputs = answerSheet.userInputs.filter {
                    it.questionId != questionId
                } as MutableList<UserInput>

            }
        }

        rebuildPages()

        // No pages left means nothing is pending, so the caller is told and the screen closes.
        if (pages.size == 0) {
            setResult(HomeworkMainActivity.checkTestPaperResultCode, Intent())
            finish()
        } else {
            bindRecycleAdapter()

        }

    }

    override fun onRefresh() {
        loadAll()
    }

    private fun loadAll() {
        // zip emits only after both requests succeed; the combiner just stores both results, and
        // the subscriber rebuilds from those fields. On any error handleError runs, and doFinally
        // stops the spinner either way.
        Observable.zip(
                fetchAnswerSheets(),
                fetchTestPaper(),
                BiFunction<ArrayList<AnswerSheet>, TestPaper, Any> { answerSheets, testPaper ->
                    this.answerSheets = answerSheets
                    this.testPaper = testPaper
                    "OK"
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action {
                    swipeRefreshLayout.isRefreshing = false
                })
                .subscribe(Consumer<Any> {
                    rebuildPages()
                    bindRecycleAdapter()
                }, Consumer<Throwable> { e -> handleError(e) })
    }

    private fun bindRecycleAdapter() {
        // The click handler reads suiteRepo from the latest rebuild, using -1 when the question
        // has no suiteId. It passes only that question's pending sheets and starts
        // CheckQuestionActivity for a result.
        checkPreviewRecycleView.adapter = CheckHomeworkRecycleAdapter(pages, answerSheetsByQuestionId,
                onQuestionCardClick = {
                questionEntry ->

            val question = questionEntry.question!!
            var suites = suiteRepo.suiteCache()
            var suite = suites.lookup(question.suiteId ?: -1L)
            val answerSheets = answerSheetsByQuestionId[question.id]?.toList()
            startActivityForResult(intentFor<CheckQuestionActivity>("questionEntry" to questionEntry, "answerSheets" to answerSheets as Serializable, "workathoners" to workathoners as Serializable, "homework" to homework, "suite" to suite), checkedResultCode)
        })

        checkPreviewRecycleView.layoutManager = LinearLayoutManager(this)
        (checkPreviewRecycleView.adapter as CheckHomeworkRecycleAdapter).notifyDataSetChanged()
    }

    private fun rebuildPages() {
        // Clearing all three first keeps repeated rebuilds from carrying over inputs that were
        // already graded.
        questionIds.clear()
        pages.clear()
        answerSheetsByQuestionId.clear()

        // 获取需要批改的题目
        for (answerSheet in answerSheets) {
            for (userInput in answerSheet.userInputs) {
                if (userInput.status == UserInputStatus.pending) {
                    val questionId = userInput.questionId
                    // The first pending input for a question stores a new set. Because it is a
                    // set, a sheet with two pending inputs on question 5 is listed once under 5.
                    val answerSheets = answerSheetsByQuestionId.getOrElse(questionId) { mutableSetOf() }
                    answerSheetsByQuestionId.set(questionId, answerSheets)
                    answerSheets.add(answerSheet)
                }
            }
        }

        var entryListBuilder = EntryListBuilder(testable = false)
        // A CheckListPage stays only if its question has pending inputs; any other page stays only
        // if it is a CheckPage.
        entryListBuilder.setPageFilter { page, section ->
            if (page is CheckListPage) {
                val question = page.question()
                answerSheetsByQuestionId[question.id] != null
            } else page is CheckPage
        }
        // Drops every page group that has no CheckListPage left after filtering.
        this.pages.addAll(buildEntryPages(entryListBuilder, testPaper.entries).selectPages { it.any { it is CheckListPage } })
        // Built after the pages so it reflects the current entries, which the click handler needs.
        suiteRepo = entryListBuilder.buildSuiteRepo()
    }

    override fun onBackPressed() {
        // Uses the same result as the empty-list finish, so the caller treats both exits alike.
        setResult(HomeworkMainActivity.checkTestPaperResultCode, Intent())
        super.onBackPressed()
    }

    private fun fetchAnswerSheets(): Observable<ArrayList<AnswerSheet>> {
        // Both requests are scoped to the same homework, so the sheets and the paper match.
        return sendRequest(AnswerSheetsRequest().apply {
            prepare().withHomework(homework)
        })
    }

    private fun fetchTestPaper(): Observable<TestPaper> {
        return sendRequest(TestPaperRequest().apply {
            prepare().withHomework(homework)
        })
    }

}
