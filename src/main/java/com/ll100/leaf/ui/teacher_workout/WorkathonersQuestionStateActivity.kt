/*
 * Shows one paper item to a teacher in read-only form and sorts the students' answer sheets into
 * three lists by the state of their answers to that item. onSafeCreate must run first: it loads
 * the homework, item, paper context and answer sheets from the bucket and intent, builds a
 * TestableSession, and resolves the Question before updateStudentLists and refreshAnswerInputs use
 * them. Tapping a student opens QuestionReviseActivity for a result. The sheet it returns replaces
 * the stored one with the same id, and the three lists are rebuilt.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.BlockType
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.MediaItemSet
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.AnswerSheetBundle
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.ui.common.testable.PageAudioView
import com.ll100.leaf.ui.common.testable.OptionsContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestableSession
import com.ll100.leaf.ui.common.testable.TestableInputView
import com.ll100.leaf.ui.common.testable.TextStyle
import com.ll100.leaf.ui.common.testable.QuestionState
import com.ll100.leaf.ui.common.testable.QuestionContentView
import com.ll100.leaf.ui.common.testable.TestableSuiteView
import com.ll100.leaf.ui.common.testable.ContentLinearLayout
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.utils.AudioPlayer
import kotterknife.bindView
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import java.util.ArrayList

@lib.common.layout.ContentLayout(R.layout.activity_workathoners_question_state)
class WorkathonersQuestionStateActivity : AuthenticatedActivity() {
    /**
     * Each of the checked, unchecked and processing groups has a LinearLayout wrapper and a
     * RecyclerView, which updateStudentLists fills and shows.
     */
    val checkedLayout: LinearLayout by bindView(R.id.workathoner_homework_checked_layout)
    val checkedRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_checked)
    val uncheckedLayout: LinearLayout by bindView(R.id.workathoner_homework_unchecked_layout)
    val uncheckedRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_unchecked)
    val processingLayout: LinearLayout by bindView(R.id.workathoner_homework_processing_layout)
    val processingRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_processing)
    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    val audioPlayerView: PageAudioView by bindView(R.id.audio)

    lateinit var homework: CoursewareDetail
    lateinit var questionEntry: PaperItem
    lateinit var testPaperInfo: TestPaperContext
    /**
     * Read as a nullable intent extra, so an item outside a suite leaves it null; the rendering
     * and the revise intent both allow for that.
     */
    var questionSuite: ContentBlock? = null

    /**
     * The class students whose rows may appear, matched to answer sheets through student.id.
     */
    private var workathoners: ArrayList<ClassStudent> = arrayListOf()
    /**
     * Swapped element by element in onActivityResult, so updateStudentLists always reads the
     * latest sheets.
     */
    private var answerSheets: List<AnswerSheet> = arrayListOf()

    /**
     * The three groups are cleared and refilled on every updateStudentLists call, so they are
     * never appended to across calls.
     */
    private val uncheckedSheets: MutableList<AnswerSheet> = mutableListOf()
    private val checkedSheets: MutableList<AnswerSheet> = mutableListOf()
    private val processingSheets: MutableList<AnswerSheet> = mutableListOf()

    lateinit var interpretation: Interpretation
    lateinit var question: Question
    /**
     * Built from testPaperInfo, it supplies the question and suite indexes that resolve the
     * entry's ids.
     */
    lateinit var paperContext: TestableSession

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("作业详情")
        // Each bucket value is unwrapped with !!, so a missing key fails here during creation.
        homework = bucket.get<CoursewareDetail>("homework")!!
        questionEntry = bucket.get<PaperItem>("questionEntry")!!
        questionSuite = intent.getSerializableExtra("questionSuite") as ContentBlock?
        testPaperInfo = bucket.get<TestPaperContext>("testPaperInfo")!!
        interpretation = bucket.get<Interpretation>("interpretation")!!

        workathoners = intent.getSerializableExtra("workathoners") as ArrayList<ClassStudent>
        answerSheets = bucket.get<AnswerSheetBundle>("answerSheetList")!!.answerSheets
        paperContext = TestableSession.createFromTestPaper(testPaperInfo, this)
        // An entry with a null questionId looks up -1, and a lookup that finds nothing fails at
        // the !!; this runs even when the entry is a suite or plain content.
        question = paperContext.questionRepo.index.findLast(questionEntry.questionId ?: -1L)!!
        updateStudentLists()
        refreshAnswerInputs()
    }

    private fun refreshAnswerInputs() {
        // Runs before the deferred rendering below, which later asks interpretation for the
        // question's answer details.
        interpretation.build()
        // Posted so the layout has been measured; before that, measuredWidth could be 0 and the
        // text width would be negative.
        contentLayout.post {
            // Leaves 20dp of the container width as margin, e.g. 1080px measured at density 3
            // gives 1080 − 60 = 1020px.
            val contentWidth = contentLayout.measuredWidth - dip(20)
            val textStyle = TextStyle(
                17f,
                contentWidth,
                -1,
                ContextCompat.getColor(this, R.color.testable_text_color)
            )
            if (questionEntry.isQuestion) {
                val contentView = ContentLayout(this, null)
                val questionProps =
                    QuestionProps(17f, contentWidth, question, questionEntry.questionNo, questionEntry.id, ContextCompat.getColor(this, R.color.testable_text_color), true, true)
                // Marks the props as answered so the views built from them render the question as
                // already answered.
                questionProps.answered = true
                // The suite header is drawn only when a suite is present and not flagged hidden,
                // and it is left-aligned above the question.
                if (questionSuite != null && !questionSuite!!.hide) {
                    val content = TestableSuiteView(this, questionProps)
                    content.bindQuestionSuite(questionSuite!!)
                    val param = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        gravity = Gravity.LEFT
                    }
                    content.titleLayout.layoutParams = param
                    content.dividerView.visibility = View.VISIBLE
                    contentLayout.addView(content)
                }

                audioPlayerView.audioPlayer = AudioPlayer()
                // The playlist key uses the suite id when there is a suite and the question id
                // otherwise. A suite is added only when its media type is audio, and the question
                // is always added.
                val audios = MediaItemSet("cart-${(questionSuite ?: question).id}")
                if (questionSuite != null && questionSuite!!.mediaType == MediaKind.audio) audios.add(questionSuite!!)
                audios.add(question)
                if (!audios.isEmpty()) {
                    audioPlayerView.visibility = View.VISIBLE
                    // Playback errors are reported to the user through showError.
                    audioPlayerView.onError = {
                        showError(it)
                    }
                    audioPlayerView.playlist = audios
                    audioPlayerView.initControls()
                } else {
                    audioPlayerView.visibility = View.GONE
                }
                // Added after any suite header, so the question body appears below it.
                contentView.renderContent(questionProps)
                contentLayout.addView(contentView)

                // Choice and true/false questions show their options, and textarea questions show
                // their input box. Other types get neither.
                if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                    val optionContainerView = OptionsContainerView(this)
                    optionContainerView.renderOptions(questionProps)
                    contentLayout.addView(optionContainerView)
                }

                if (question.type == QuestionType.textarea) {
                    val testableInputView = TestableInputView(this, questionProps)
                    testableInputView.bindQuestion()
                    // The text area cannot take focus, so the teacher can see the text but not
                    // edit it.
                    testableInputView.textArea.isFocusableInTouchMode = false
                    contentLayout.addView(testableInputView)
                }


                val questionState = QuestionState()
                // The answer details come from interpretation, and the question's id is the key.
                questionState.answer = interpretation.findQuestionDetail(question.id)
                questionState.question = question
                val contentState = QuestionContentView(this)
                contentState.bind(textStyle, questionState)
                contentLayout.addView(contentState)
            } else if (questionEntry.type == BlockType.suite) {
                // A suite id that is null or not found gives an empty list, so an empty container
                // is still added.
                val interpretedSuite = paperContext.suiteRepo.index.findLast(questionEntry.suiteId ?: -1L)
                val suiteContent = interpretedSuite?.formattedContent ?: arrayListOf()
                addFormattedContent(suiteContent, textStyle)
            } else {
                addFormattedContent(questionEntry.formattedContent, textStyle)
            }

            // Resets every ContentLayout child after all views are added. Other view types are
            // left unchanged.
            for (i in 0 until contentLayout.childCount) {
                val view = contentLayout.getChildAt(i)
                if (view is ContentLayout) {
                    view.reset()
                }
            }

        }
    }

    /**
     * Wraps plain records in a ContentLinearLayout and appends it below whatever contentLayout
     * already holds.
     */
    fun addFormattedContent(formattedContent: List<PlainRecord>, props: TextStyle) {
        val container = ContentLinearLayout(this)
        container.addContent(formattedContent, props)
        contentLayout.addView(container)
    }

    private fun updateStudentLists() {
        uncheckedSheets.clear()
        checkedSheets.clear()
        processingSheets.clear()
        // Only answers to this question are counted. Pending wins over processing, so a sheet with
        // one pending and one processing answer goes to unchecked. A sheet with neither state,
        // including one with no answer to this question, goes to checked.
        for (sliceBundle in answerSheets) {
            val answers = sliceBundle.answerInputs.filter { a -> a.questionId == question.id }
            if (answers.firstOrNull { a -> a.state == AnswerState.pending } != null) {
                uncheckedSheets.add(sliceBundle)
            } else if (answers.firstOrNull { a -> a.state == AnswerState.processing } != null) {
                processingSheets.add(sliceBundle)
            } else {
                checkedSheets.add(sliceBundle)
            }
        }


        val ids = checkedSheets.map { sliceBundle -> sliceBundle.studentId }
        val unCheckIds = uncheckedSheets.map { sliceBundle -> sliceBundle.studentId }
        val processingIds = processingSheets.map { sliceBundle -> sliceBundle.studentId }
        // Rows keep the order of workathoners, not the order of the sheets. A sheet whose
        // studentId matches no student gives no row.
        val checkedWorkathoners = workathoners.filter { workathoner -> ids.contains(workathoner.student.id) }
        val unCheckWorkathoners = workathoners.filter { workathoner -> unCheckIds.contains(workathoner.student.id) }
        val processingWorkathoners = workathoners.filter { workathoner -> processingIds.contains(workathoner.student.id) }

        // If both groups have students, unchecked is shown and checked is hidden, because the
        // second check runs last. If both are empty, the visibility from the layout file stays as
        // it is.
        if (checkedWorkathoners.isNotEmpty()) {
            checkedLayout.visibility = View.VISIBLE
            uncheckedLayout.visibility = View.GONE
        }
        if (unCheckWorkathoners.isNotEmpty()) {
            uncheckedLayout.visibility = View.VISIBLE
            checkedLayout.visibility = View.GONE
        }
        // The processing group is tested on its sheets rather than its students, and it is never
        // hidden again once shown.
        if (processingSheets.isNotEmpty()) {
            processingLayout.visibility = View.VISIBLE
        }

        // Every adapter opens the revise screen on a tap. The lambda here and the method
        // references below do the same thing.
        checkedRecycleView.adapter = QuestionStateAdapter(
            checkedWorkathoners, checkedSheets, this, questionEntry
        ) { answerSheet, workathoner ->
            startReviseActivity(answerSheet, workathoner)
        }
        checkedRecycleView.layoutManager = LinearLayoutManager(this)

        uncheckedRecycleView.adapter = QuestionStateAdapter(
            unCheckWorkathoners, uncheckedSheets, this, questionEntry, this::startReviseActivity
        )
        uncheckedRecycleView.layoutManager = LinearLayoutManager(this)

        processingRecycleView.adapter = QuestionStateAdapter(
            processingWorkathoners, processingSheets, this, questionEntry, this::startReviseActivity
        )
        processingRecycleView.layoutManager = LinearLayoutManager(this)

    }

    /**
     * A visible player is the sign that refreshAnswerInputs set one up, so playback is paused only
     * in that case.
     */
    override fun onPause() {
        if (audioPlayerView.visibility == View.VISIBLE) {
            audioPlayerView.audioPlayer.pause()
        }
        super.onPause()
    }

    /**
     * The player is reset only when it was shown, which releases it before the activity ends.
     */
    override fun onDestroy() {
        if (audioPlayerView.visibility == View.VISIBLE) {
            audioPlayerView.reset()
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only when the returned result code equals requestCode. Any other code leaves the
        // lists as they are.
        when (resultCode) {
            WorkathonersQuestionStateActivity.requestCode -> {
                val sliceBundle = data?.getSerializableExtra("answerSheet") as AnswerSheet
                // The returned sheet takes the place of the stored sheet with the same id, and
                // then the sheets are regrouped.
                val original = answerSheets.find { a -> a.id == sliceBundle.id }
                (answerSheets as MutableList).set(answerSheets.indexOf(original), sliceBundle)
                updateStudentLists()
            }
        }
    }

    private fun startReviseActivity(answerSheet: AnswerSheet, workathoner: ClassStudent) {
        // The item, its suite and the paper context go along with the sheet and the student, so
        // the revise screen can render the same question.
        startActivityForResult(
            intentFor<QuestionReviseActivity>(
                "answerSheet" to answerSheet,
                "workathoner" to workathoner,
                "interpretation" to interpretation,
                "questionEntry" to questionEntry,
                "questionSuite" to questionSuite,
                "testPaperInfo" to testPaperInfo,
                "homework" to homework
            ),
            requestCode
        )
    }

    companion object {
        /**
         * Used as the request code here and also checked as the result code in onActivityResult.
         */
        val requestCode = 110
    }

}
