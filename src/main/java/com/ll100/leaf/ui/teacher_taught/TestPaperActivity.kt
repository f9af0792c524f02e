/*
 * Shows a teacher's view of one test paper and lets the teacher publish it or take it. On creation
 * it reads the courseware, textbook and schoolbook from the bucket and the homework list from the
 * intent extras. It then starts a pull-to-refresh that fetches the test paper info, then its
 * interpretation, and lists the questions grouped by heading in preview mode. Screens opened from
 * here report back through onActivityResult, which either redraws the list with a finished answer
 * sheet or goes on to the class list. renderAnswerSheet and the redo action need the state that
 * fetchTestPaperData sets, so they only work after a successful fetch.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.FetchStudentTestPaperInfo
import com.ll100.leaf.client.TestPaperAnswerSheetStartRequest
import com.ll100.leaf.client.TestPaperInterpretationRequest
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.ExamType
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.testable.Answer
import com.ll100.leaf.ui.common.testable.PageDisplayStyle
import com.ll100.leaf.ui.common.testable.QuestionStatAdapter2
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestablePreviewFragment4
import com.ll100.leaf.ui.common.testable.TestableSectionBuilder
import com.ll100.leaf.ui.common.testable.TestableSession
import com.ll100.leaf.ui.common.testable.ViewMode
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.CoursewareDetailDialog

import io.reactivex.android.schedulers.AndroidSchedulers

import lib.common.layout.ContentLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

@ContentLayout(R.layout.activity_teacher_study_test_paper)
class TestPaperActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var courseware: Courseware
    lateinit var textbook: CoursewareCategory
    lateinit var schoolbook: Schoolbook
    /**
     * Set in fetchTestPaperData from the info response and unset before then, which is why the
     * redo click checks isInitialized.
     */
    lateinit var testPaperInfo: TestPaperContext
    /**
     * Built from testPaperInfo on each fetch; renderAnswerSheet parses it, so rendering must come
     * after the fetch.
     */
    lateinit var testPaperContext: TestableSession
    lateinit var recycleAdapter: QuestionStatAdapter2

    /**
     * Null until a finished sheet comes back through onActivityResult; showAnswered unwraps it
     * with !!.
     */
    private var answerSheet: AnswerSheet? = null
    var interpretation: Interpretation? = null
    private var homeworks = listOf<CoursewareDetail>()
    /**
     * Decides the publish flow: an empty list goes straight to the class list, a non-empty one
     * opens the partition dialog first.
     */
    var partitions = listOf<TestPaperInfo>()

    val swipeRefreshLayout: SwipeRefreshLayout
        get() = findViewById(R.id.study_test_paper_swipe)
    val headerView: StudyTestableHeader
        get() = findViewById(R.id.study_test_paper_header_view)
    val footerSection: TeacherTaughtFooterSection
        get() = findViewById(R.id.start_layout)
    val recyclerView: RecyclerView
        get() = findViewById(R.id.recycler)
    val dividerView: View
        get() = findViewById(R.id.divider_view)
    val scrollView: NestedScrollView
        get() = findViewById(R.id.scroll_view)
    val partitionNameText: TextView
        get() = findViewById(R.id.secondary_title)

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        textbook = bucket.get<Any>("textbook") as CoursewareCategory
        courseware = bucket.get<Any>("courseware") as Courseware
        schoolbook = bucket.get<Any>("schoolbook") as Schoolbook
        // Unchecked cast of the serializable extra; the footer uses this list to show where the
        // paper is already published.
        @Suppress("UNCHECKED_CAST")
        homeworks = intent.extras!!.getSerializable("homeworks") as List<CoursewareDetail>

        setToolbarTitle(courseware.name)
        val subhead = courseware.subhead
        // The secondary title is shown only when the subhead has at least one non-whitespace
        // character; otherwise the view keeps its layout visibility.
        if (subhead != null && !subhead.isBlank()) {
            partitionNameText.visibility = View.VISIBLE
            partitionNameText.text = courseware.subhead
        }

        headerView.showEstimateTime(courseware)
        headerView.detailTextView.setOnClickListener {
            CoursewareDetailDialog(this, courseware, schoolbook).show()
        }
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner appears once the layout is attached; the first load then runs
        // through the same onRefresh path as a manual pull.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
        setupFooter()

        // Pull-to-refresh works only at the very top, so the pull gesture does not fight normal
        // scrolling. For example, scrollY 0 enables refresh and hides the divider, while scrollY
        // 12 disables refresh and shows the divider.
        scrollView.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                if (scrollY > 0) {
                    swipeRefreshLayout.isEnabled = false
                    dividerView.visibility = View.VISIBLE
                } else {
                    swipeRefreshLayout.isEnabled = true
                    dividerView.visibility = View.GONE
                }
            })
    }

    override fun onRefresh() {
        fetchTestPaperData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both screens are opened with request code 0, so the result code is what tells the caller
        // apart.
        if (resultCode == com.ll100.leaf.ui.student_taught.TestPaperActivity.answerSheetResultCode) {
            answerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet
            showAnswered()
        }

        if (resultCode == PublishByPartitionDialog.resultCode) {
            // The safe cast leaves partition null if the extra is missing or of another type;
            // navigateToClazzList accepts null.
            val partition = data!!.extras!!.getSerializable("selectPartition") as? TestPaperInfo
            navigateToClazzList(partition)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showPreviewMode() {
        renderAnswerSheet(null)
        headerView.showUnfinished()
    }

    private fun showAnswered() {
        renderAnswerSheet(answerSheet)
        headerView.showAnswerSheetHead(answerSheet!!, courseware.standard)
        // Hiding the footer removes the publish and redo actions once an answered sheet is shown.
        footerSection.visibility = View.GONE
    }

    private fun navigateToClazzList(partition: TestPaperInfo?) {
        // The class list receives a single-element list of CoursewareRef carrying the optional
        // partition, the schoolbook id and the textbook id.
        startActivity<ClazzListActivity>(
            "choseCoursewares" to (listOf(CoursewareRef(this.courseware, partition, schoolbook.id, textbook.id)) as Serializable),
            "subjectId" to schoolbook.subjectId
        )
    }

    private fun renderAnswerSheet(answerSheet: AnswerSheet?) {
        // A nullable var is used so the adapter lambdas capture the variable itself; a click that
        // arrives before it is assigned does nothing.
        var action: ((Long) -> Unit)? = null

        val params = HashMap<String, Any?>()
        val builder = TestableSectionBuilder(testPaperContext)
        // Entries must be parsed before they can be grouped by heading.
        builder.parseEntries()
        val questionEntries = builder.groupQuestionsByHeading()

        if (answerSheet != null) {
            // Finished style: each answer input becomes an Answer record, the revision list starts
            // empty, and the page opens in view mode.
            recycleAdapter = QuestionStatAdapter2(
                headings = questionEntries,
                style = PageDisplayStyle.FINISHED,
                onItemClick = { entryId -> action?.invoke(entryId) },
                revisionItems = ArrayList<AnswerRecord3>(),
                answerRecords = answerSheet.answerInputs.map { Answer(it) }
            )
            params["mode"] = ViewMode.view
        } else {
            recycleAdapter = QuestionStatAdapter2(
                headings = questionEntries,
                style = PageDisplayStyle.PENDING,
                onItemClick = { entryId -> action?.invoke(entryId) }
            )
            params["mode"] = ViewMode.preview
        }

        // Both keys are always written, even when null, and are later forwarded unchanged as
        // extras to the page activity.
        params["answerSheet"] = answerSheet
        params["interpretation"] = interpretation

        // Set after the adapter exists; item clicks open the page of the chosen entry.
        action = { entryId ->
            startActivity<TestPaperPageActivity>(
                *params.toList().toTypedArray(),
                "testPaperInfo" to testPaperInfo,
                "entryId" to entryId
            )
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recycleAdapter
        // Nested scrolling is turned off so the outer NestedScrollView does all the scrolling and
        // its listener keeps seeing scrollY.
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun setupFooter() {
        footerSection.visibility = View.VISIBLE
        footerSection.updatePublishedInfo(homeworks)
        footerSection.startTestingTextView.visibility = View.VISIBLE

        footerSection.publishButton.setOnClickListener {
            // Partitions are filled by the last successful fetch; before that the list is empty
            // and publishing skips the dialog.
            if (partitions.isNotEmpty()) {
                startActivityForResult<PublishByPartitionDialog>(
                    0,
                    "partitions" to partitions
                )
            } else {
                navigateToClazzList(null)
            }
        }

        // The guard ignores taps until the first info fetch has set testPaperInfo.
        footerSection.redoInfoLayout.setOnClickListener { if (::testPaperInfo.isInitialized) loadAnswerSheetAndStart() }
    }

    /**
     * Reads the paper token from testPaperInfo, so it may only be called after the info has
     * arrived.
     */
    private fun requestTestPaper() = request(
        TestPaperInterpretationRequest().apply { setEndpoint(); putToken(testPaperInfo.testPaper.token) })

    fun requestAnswerSheet() = request(
        TestPaperAnswerSheetStartRequest().apply {
            setPath()
            setTestPaper(courseware.id)
            setSchoolbookId(schoolbook.id)
        })


    fun requestTestPaperInfo() = request(
        FetchStudentTestPaperInfo().apply {
            resolvePath()
            setToken(courseware.token)
        })

    private fun fetchTestPaperData() {
        // The interpretation request is chained with flatMap because it needs the token from the
        // first response; the info, partitions and session are stored before that request starts.
        // Any error in the chain shows the error and closes the activity.
        requestTestPaperInfo()
            .flatMap { testpaper ->
                testPaperInfo = testpaper
                partitions = testPaperInfo.testPaper.partitions
                testPaperContext = TestableSession.createFromTestPaper(testPaperInfo, this)
                requestTestPaper()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ interpretation ->
                this.interpretation = interpretation
                showPreviewMode()
                // The spinner is stopped only on success, because the error path finishes the
                // activity.
                swipeRefreshLayout.isRefreshing = false
            }, { error ->
                showErrorAndFinish(error)
            })
    }

    private fun loadAnswerSheetAndStart() {
        // The progress dialog is closed in doFinally, so it goes away on both success and error.
        showProgress("加载中，请稍后...")
        // The new answer sheet is made from the courseware id and schoolbook id, then the page
        // activity opens in testing mode; its finished sheet returns through onActivityResult with
        // answerSheetResultCode.
        requestAnswerSheet()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { dismissCurrentDialog() }
            .subscribe({ answerSheet ->
                startActivityForResult<TestPaperPageActivity>(
                    0,
                    "schoolbook" to schoolbook,
                    "testing" to true,
                    "answerSheet" to answerSheet,
                    "testPaperInfo" to testPaperInfo,
                    "mode" to ViewMode.testing,
                    "ticketCode" to testPaperInfo.testPaper.ticketCode,
                    "testableType" to ExamType.ttt.toString(),
                    "previewFragmentClass" to TestablePreviewFragment4::class.java)
            }, { error ->
                showError(error)
            })
    }
}
