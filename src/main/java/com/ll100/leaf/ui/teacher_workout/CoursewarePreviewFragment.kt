/*
 * Shows a read-only preview of a courseware's test paper inside a full-screen dialog. onLoadData
 * fetches the paper info by the courseware's token. It builds a TestableSession and a TestPlan
 * from the result, then hands the paper entries to showEntries. showEntries rebuilds contentLayout
 * with views for each question, option and text block. The session is shared state: showEntries
 * reads its question and suite repos, and onDestroy shuts down its speech engine only if the
 * session was ever set.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.franmontiel.fullscreendialog.FullScreenDialogContent
import com.franmontiel.fullscreendialog.FullScreenDialogController
import com.ll100.bang_math.R
import com.ll100.leaf.client.FetchTeacherTestPaperInfo
import com.ll100.leaf.model.BlockType
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.ContentLinearLayout
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestPlan
import com.ll100.leaf.ui.common.testable.TestableInputView
import com.ll100.leaf.ui.common.testable.TestableSession
import com.ll100.leaf.ui.common.testable.TextStyle
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.ui.common.testable.addToComposite
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView

@lib.common.layout.ContentLayout(R.layout.dialog_preview_view_full)
class CoursewarePreviewFragment : BaseLeafFragment(), FullScreenDialogContent {

    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    lateinit var pagePresenter: TestPlan
    lateinit var paperContext: TestableSession
    lateinit var courseware: Courseware
    private val subscriptions = CompositeDisposable()

    /**
     * Appends a ContentLinearLayout holding the records, styled by props, to the end of
     * contentLayout, so blocks appear in call order.
     */
    fun addContentBlock(formattedContent: List<PlainRecord>, props: TextStyle) {
        val plainRecordsView = ContentLinearLayout(userBaseActivity)
        plainRecordsView.addContent(formattedContent, props)
        contentLayout.addView(plainRecordsView)
    }

    fun showEntries(entries: List<PaperItem>) {
        contentLayout.removeAllViews()
        // The loop is posted so it runs after a layout pass, since measuredWidth is only filled in
        // once the view has been measured.
        contentLayout.post {
            for (entry in entries) {
                val viewWidth = contentLayout.measuredWidth
                val textColor = ContextCompat.getColor(userBaseActivity, R.color.testable_text_color)
                // Plain text blocks use size 17 at the layout's measured width, while question
                // views below use size 15 at the full screen width.
                val textStyle = TextStyle(17f, viewWidth, -1, textColor)

                if (entry.isQuestion) {
                    val contentView = ContentLayout(userBaseActivity, null)
                    val questionNo = entry.questionNo
                    // A missing questionId is looked up as -1, and the question!! on the next line
                    // throws if no question matches.
                    val question = paperContext.questionRepo.index.findLast(entry.questionId ?: -1)
                    val dimension = ScreenUtils.DimensionHelper.getScreenWidth(userBaseActivity)
                    val answerTextColor = ContextCompat.getColor(userBaseActivity, R.color.testable_text_color)
                    val questionPropsRead = QuestionProps(15F, dimension, question!!, questionNo, entry.id, answerTextColor, true, true)
                    questionPropsRead.answered = true
                    contentView.renderContent(questionPropsRead)
                    contentLayout.addView(contentView)

                    // Select and boolean questions get one OptionView per option, each with marks
                    // cleared and indented 20 pixels on the left.
                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        for (option in question.options) {
                            val optionView = OptionView(userBaseActivity)
                            optionView.bind(option, questionPropsRead)
                            optionView.clearMarks()
                            optionView.setPadding(20, 0, 0, 0)
                            contentLayout.addView(optionView)
                        }
                    }

                    // Textarea questions get an input view whose text area can take focus on
                    // touch.
                    if (question.type == QuestionType.textarea) {
                        val textAreaView = TestableInputView(userBaseActivity, questionPropsRead)
                        textAreaView.bindQuestion()
                        textAreaView.textArea.isFocusableInTouchMode = true
                        contentLayout.addView(textAreaView)
                    }
                } else if (entry.type == BlockType.suite) {
                    // Suite entries show the suite's own content, found by suiteId; a null id or
                    // an unknown suite throws.
                    val suite = paperContext.suiteRepo.index.findLast(entry.suiteId!!)!!
                    addContentBlock(suite.formattedContent, textStyle)
                } else {
                    // Any other entry shows its own formatted content.
                    addContentBlock(entry.formattedContent, textStyle)
                }
            }

            // Finalize every question view once all entries are added
            for (i in 0 until contentLayout.childCount) {
                // Only ContentLayout children are finished; option views, input views and text
                // blocks are skipped.
                val child = contentLayout.getChildAt(i)
                if (child is ContentLayout) {
                    child.finish()
                }
            }
        }
    }

    override fun onDestroy() {
        // Disposing the pending fetch keeps its callback from running against a destroyed
        // fragment.
        subscriptions.clear()
        // The speech engine is stopped and then destroyed before the fragment goes; both are skipped if
        // paperContext was never set because the fetch did not succeed.
        if (::paperContext.isInitialized) {
            paperContext.speechEngine.cancelPending()
            paperContext.speechEngine.synthesizer.destroy()
        }
        super.onDestroy()
    }

    override fun onLoadData() {
        super.onLoadData()

        pagePresenter = TestPlan()
        // Both arguments are required, because a missing "courseware" or "subjectCode" makes the
        // cast to a non-null type throw.
        courseware = arguments?.getSerializable("courseware") as Courseware
        val subjectCode = arguments?.getSerializable("subjectCode") as String

        userBaseActivity.request(FetchTeacherTestPaperInfo().also {
            it.resolvePath()
            it.setToken(courseware.token)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // paperContext is assigned only here, on the main thread, after a successful
                // fetch.
                paperContext = TestableSession.createFromTestPaper(it, userBaseActivity)
                paperContext.language = subjectCode
                pagePresenter.buildPages(paperContext)

                // Entries are shown last because showEntries reads the session's question and
                // suite repos, which exist only once paperContext is set.
                showEntries(it.testPaperEntries)
            }, { userBaseActivity.showError(it) }).addToComposite(subscriptions)
    }

    override fun onDialogCreated(item: FullScreenDialogController) {}

    override fun onConfirmClick(item: FullScreenDialogController): Boolean {
        return false
    }

    override fun onDiscardClick(item: FullScreenDialogController): Boolean {
        return false
    }
}
