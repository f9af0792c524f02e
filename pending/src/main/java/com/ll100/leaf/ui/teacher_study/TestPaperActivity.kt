/*
 * Lets a teacher preview a courseware's test paper and assign it as homework. A refresh loads the
 * paper and its partitions in parallel, then the interpretation for that paper, and then builds
 * the entry list and the publish action. The answer button opens the paper page in testing mode. A
 * returned answer sheet re-renders the list in finished style with the saved inputs. The publish
 * action asks for a partition when the paper has partitions, then opens the class list with the
 * chosen courseware.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View

import com.github.clans.fab.FloatingActionButton
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.InterpretationRequest
import com.ll100.leaf.client.PartitionListRequest
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.EntryListBuilder
import com.ll100.leaf.ui.common.testable.EntryListHelper
import com.ll100.leaf.ui.common.testable.RecycleAdapter
import com.ll100.leaf.ui.common.testable.PageDisplayStyle
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestablePreviewFragment4
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import com.ll100.leaf.ui.student_study.TestPaperActivity as StudentTestPaperActivity
import com.ll100.leaf.ui.teacher_homework.ClazzListActivity
import com.ll100.leaf.ui.teacher_homework.CoursewareChoice

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor
import timber.log.Timber

import java.io.Serializable

@ContentLayout(R.layout.activity_teacher_study_test_paper)
class TestPaperActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var textbook: Textbook
    lateinit var courseware: Courseware
    lateinit var schoolbook: Schoolbook
    /**
     * Set by onRefresh's zip. showAnswerSheet, fetchInterpretation and setupRecyclerView unwrap
     * it, so they need a completed load.
     */
    private var testPaper: TestPaper? = null
    private var answerSheet: AnswerSheet? = null
    var interpretation: Interpretation? = null
    /**
     * Empty until loaded. Its emptiness decides whether publishing first asks for a partition.
     */
    var partitions: List<TestPaperInfo> = arrayListOf()
    lateinit var recycleAdapter: RecycleAdapter
    /**
     * Null unless the partition dialog has returned one.
     */
    private var selectedPartition: TestPaperInfo? = null
    /**
     * Kept across refreshes so the publish action is added to the menu only once.
     */
    private var publishButtonAdded = false

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        textbook = intent.getSerializableExtra("textbook") as Textbook
        courseware = intent.getSerializableExtra("courseware") as Courseware
        // The textbook, courseware and schoolbook extras must all be present, or the casts throw.
        schoolbook = intent.extras.getSerializable("schoolbook") as Schoolbook

        setPageTitle("试卷练习")
        headerView.showCourseware(courseware)
        headerView.showSchoolbook(schoolbook)
        headerView.showType("试卷练习")
        headerView.answerButton.isEnabled = false

        // The posted refresh runs after this method returns, so the listener below is already
        // attached by then.
        startInitialRefresh()
        swipeRefreshLayout.setOnRefreshListener(this)
        Timber.d("Courseware: %s", courseware.id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both checks compare result codes only, because every launch from this screen uses
        // request code 0. A pending sheet shows the status view, and showAnswerSheet hides it once
        // the sheet is processed.
        if (resultCode == StudentTestPaperActivity.RESULT_CODE) {
            answerSheet = data!!.extras.getSerializable("answerSheet") as AnswerSheet
            showAnswerSheet()
            if (answerSheet!!.state == AnswerState.pending) {
                stateView.visibility = View.VISIBLE
            }
        }
        if (resultCode == PublishByPartitionDialog.RESULT_CODE) {
            // A missing or non-TestPaperInfo extra leaves the partition null, and the class list then
            // opens without one.
            selectedPartition = data!!.extras.getSerializable("selectPartition") as? TestPaperInfo
            launchClazzList()
        }
    }

    private fun showAnswerSheet() {
        headerView.showResult(answerSheet!!, testPaper!!)
        setupRecyclerView(answerSheet)
        headerView.answerButton.visibility = View.GONE
        if (answerSheet?.state == AnswerState.processed) {
            stateView.visibility = View.GONE
        }
    }

    private fun startInitialRefresh() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        // The interpretation request is built inside flatMap, so the zip combiner has already
        // stored testPaper when fetchInterpretation unwraps it. Both the success and error
        // handlers stop the spinner.
        Observable.zip(fetchTestPaper(), fetchPartitions(), { testPaper: TestPaper, partitions: List<TestPaperInfo> ->
            this.testPaper = testPaper
            this.partitions = partitions
            "OK"
        })
                .flatMap { fetchInterpretation() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ interpretation = it; setupPublishButton(); swipeRefreshLayout.isRefreshing = false }, { swipeRefreshLayout.isRefreshing = false; handleError(it) })
    }

    private fun setupPublishButton() {
        // Each refresh rebuilds the list in pending style without the answer sheet, even if one
        // was shown before.
        setupRecyclerView(null)
        headerView.answerButton.isEnabled = true
        // Refreshing runs this again; bind the answer button and add the publish action only once
        if (publishButtonAdded) return
        publishButtonAdded = true
        RxView.clicks(headerView.answerButton).subscribe { this.startTestPaperPage() }
        addPublishButton("布置作业")
    }

    private fun addPublishButton(text: String) {
        val actionButton: FloatingActionButton
        actionButton = FloatingActionButton(this)
        actionButton.labelText = text
        // A mini floating button in the teacher theme color is added to the draggable menu.
        actionButton.buttonSize = FloatingActionButton.SIZE_MINI
        actionButton.colorNormal = ContextCompat.getColor(this, R.color.teacher_theme)
        actionButton.colorPressed = ContextCompat.getColor(this, R.color.teacher_theme)
        actionButton.colorRipple = ContextCompat.getColor(this, R.color.teacher_theme)
        actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_publish_homework))
        floatingActionMenu.addActionButton(actionButton)
        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                floatingActionMenu.closeMenu(true)
                // When the paper has partitions, the teacher picks one in
                // PublishByPartitionDialog. Its result arrives in onActivityResult. Otherwise the
                // class list opens with selectedPartition as it currently is.
                if (partitions.isNotEmpty()) {
                    startActivityForResult(intentFor<PublishByPartitionDialog>("partitions" to partitions), 0)
                } else {
                    launchClazzList()
                }
            }
        })
    }

    private fun startTestPaperPage() {
        val previewFragmentClass = TestablePreviewFragment4::class.java
        // The preview fragment class is passed as a Class extra, and testing is set to true. A
        // finished attempt comes back through onActivityResult.
        startActivityForResult(intentFor<TestPaperPageActivity>("testPaper" to testPaper, "schoolbook" to schoolbook, "testing" to true, "previewFragmentClass" to previewFragmentClass), 0)
    }

    private fun fetchTestPaper() = executeRequest(TestPaperRequest().apply {
        prepare().withCourseware(courseware)
    })

    private fun fetchPartitions() = executeRequest(PartitionListRequest().apply {
        prepare().withCourseware(courseware)
    })

    /**
     * Runs only after testPaper has been set.
     */
    private fun fetchInterpretation() = executeRequest(InterpretationRequest().apply {
        prepare().withTestPaper(testPaper!!)
    })

    private fun setupRecyclerView(answerSheet: AnswerSheet?) {
        // Assigned below, once the intent for the entry page is complete
        var openEntry: ((Long) -> Unit)? = null
        val activity = this
        val intent = Intent(this, TestPaperPageActivity::class.java)

        val paper = testPaper!!
        val builder = EntryListBuilder(true)
        // The entries are built with an EntryListBuilder created with true, then flattened into
        // the list the adapter shows.
        val entryList = EntryListHelper.toList(EntryListHelper.build(builder, paper.entries))
        if (answerSheet != null) {
            val partitions = paper.partitions
            // With a sheet, the list uses the FINISHED style and receives the sheet's user inputs.
            // Without one, it uses the PENDING style.
            recycleAdapter = RecycleAdapter(entryList, { openEntry?.invoke(it) }, partitions, PageDisplayStyle.FINISHED, arrayListOf(), answerSheet.userInputs)
        } else {
            val partitions = paper.partitions
            recycleAdapter = RecycleAdapter(entryList, { openEntry?.invoke(it) }, partitions, PageDisplayStyle.PENDING)
        }

        // Used only when no real sheet exists. Example: two question entries with one and three
        // inputs give four UserInputs, in entry order.
        val tempAnswerSheet = AnswerSheet()
        tempAnswerSheet.interpretation = interpretation
        paper.entries
                .filter { it.isQuestion }
                .forEach {
                    // Initialize the questions' user inputs here.
                    tempAnswerSheet.userInputs.addAll(it.question!!.inputs.map { UserInput(it) })
                }
        // One Intent is shared by all entries. Each tap overwrites entryId before starting the
        // page.
        intent.putExtra("answerSheet", answerSheet ?: tempAnswerSheet)
        intent.putExtra("interpretation", interpretation)
        intent.putExtra("testPaper", testPaper)
        openEntry = { entryId ->
            intent.putExtra("entryId", entryId)
            startActivity(intent)
        }

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = recycleAdapter
    }

    private fun launchClazzList() {
        val choseCoursewares = listOf(CoursewareChoice(courseware, selectedPartition, schoolbook, textbook))
        // The list holds one choice built from the courseware, the chosen partition (possibly
        // null), the schoolbook and the textbook. The class list is filtered by the schoolbook's
        // subject.
        startActivity(intentFor<ClazzListActivity>("choseCoursewares" to choseCoursewares as Serializable, "filterBySubject" to schoolbook.subject))
    }

    /**
     * kotterknife resolves these bindings on first access, so declaring them after the methods
     * that use them is fine.
     */
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_test_paper_swipe)
    val stateView: AnswerSheetStatusView by bindView(R.id.study_test_paper_state)
    val headerView: StudyTestPaperHeader by bindView(R.id.study_test_paper_header_view)
    val recyclerView: RecyclerView by bindView(R.id.recycler)
    val floatingActionMenu: FloatingDraggableActionMenu by bindView(R.id.floating_action_button_menu)
}
