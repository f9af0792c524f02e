/*
 * Renders one page of a test paper inside a host TestablePaperActivity, borrowing its presenter,
 * session and answer store in onInitialize. onLoadData clears the content layout and posts a
 * RenderTask, which walks the page's entries and adds views for each one: question body,
 * attachment picker, hidden solution panel, options or text area, suite content, and result or
 * preview views that depend on the mode. Input from options and text areas goes through
 * storeAnswer into the shared answer store. Events such as first-input focus and uploaded
 * attachments are pushed down to child views by dispatchEvent. Visibility and lifecycle callbacks
 * pause the shared queue and cancel pending speech and video playback.
 */
package com.ll100.leaf.ui.common.testable

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.speech.SpeechSynthesizerSession
import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.BlockType
import com.ll100.leaf.model.FileAttachment
import com.ll100.leaf.model.InlineElement
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.utils.FileUtils
import com.zhihu.matisse.Matisse
import kotterknife.bindView
import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@lib.common.layout.ContentLayout(R.layout.fragment_testpaper_page)
open class PageFragment : BaseLeafFragment(), ToggleListener, EnabledSource, AnswerListener {
    val containerLayout: RelativeLayout by bindView(R.id.web_view_container_layout)
    val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content)
    val linearLayout: LinearLayout by bindView(R.id.linearLayout)
    /**
     * Only attachAnswerPanel assigns this, and each call replaces it, so it refers to the solution
     * panel of the last question with a formatted solution. It stays null when no question on the
     * page has one.
     */
    var attachmentLayout: LinearLayout? = null
        private set
    /**
     * Holds the attachments from the latest accepted image pick. It is cleared at the start of
     * each pick and again when a file is too large, so it never mixes two selections.
     */
    val uploadedFiles = ArrayList<FileAttachment>()

    /**
     * newInstance sets both flags. showAttachments becomes QuestionProps.bordered and gates the
     * solution panel; reviewing becomes QuestionProps.readOnly.
     */
    var showAttachments = false
    var reviewing = false
    /**
     * Stays -1 until onInitialize reads it from the arguments; it then indexes presenter.pages in
     * triggerFirstInput, onLoadData and RenderTask.
     */
    open var position = -1
    lateinit var presenter: TestPlan
    lateinit var paperContext: TestableSession
    lateinit var paperPageData: TestableAnswerStore
    lateinit var parentActivity: TestablePaperActivity
    /**
     * Bound in onInitialize to the session's speech engine, the same engine that onHide, onPause
     * and onDestroy cancel.
     */
    override lateinit var recorder: SpeechSynthesizerSession

    override fun onInitialize() {
        // onInitialize depends on the host being a TestablePaperActivity whose presenter and stores
        // are already set; the cast fails otherwise.
        position = arguments!!.getInt("position", 0)
        parentActivity = activity as TestablePaperActivity
        presenter = parentActivity.presenter
        paperContext = parentActivity.paperContext
        paperPageData = parentActivity.paperPageData
        // recorder is still unassigned while onPageInitialized runs.
        parentActivity.onPageInitialized()
        recorder = paperContext.speechEngine
    }

    /**
     * Only on a QuestionItem page in testing mode, this sends a QuestionInput event for the first
     * input of the first question to the child views; any missing piece returns silently.
     */
    fun triggerFirstInput() {
        var item = presenter.pages[position] as? QuestionItem ?: return
        if (presenter.mode != ViewMode.testing) {
            return
        }

        var question = item.questionList.firstOrNull() ?: return
        // A null or empty inputs list returns early.
        var input = question.inputs?.firstOrNull() ?: return
        dispatchEvent(QuestionInput(input))
    }

    /**
     * Called after a select or boolean option has stored its answer; empty here so subclasses can
     * react.
     */
    open fun onInputChanged(current: QuestionInput2) {

    }

    /**
     * Moves the host's view pager one item forward from its current item.
     */
    open fun goNext() {
        var viewPager = parentActivity.viewPager
        viewPager.currentItem = parentActivity.viewPager.currentItem + 1
    }

    override fun onLoadData() {
        // The cast throws if the page at position is not an EntryContainer. TextEntry pages are
        // centered vertically and all others start at the top.
        val entryContainer = presenter.pages[position] as EntryContainer
        if (entryContainer is TextEntry) {
            contentLayout.gravity = Gravity.CENTER_VERTICAL
            containerLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.white))
        } else {
            contentLayout.gravity = Gravity.TOP
            if (parentActivity.isFinished) {
                linearLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.white))
                containerLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.white))
            } else {
                linearLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.white))
                containerLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.white))
            }
        }
        // Clearing first keeps a reload from stacking a second copy of the views. The render is
        // posted to the view's queue, so it runs on a later main-thread turn instead of inside
        // onLoadData.
        contentLayout.removeAllViews()
        val renderTask = RenderTask(entryContainer)
        contentLayout.post(renderTask)
        dispatchEvent(FlagInput(true))
    }

    /**
     * Builds a hidden solution panel for one question and appends it after the views already added
     * for that question. Setting number to null on a copy keeps the solution unnumbered while the
     * question's own props stay unchanged.
     */
    private fun attachAnswerPanel(props: QuestionProps) {
        attachmentLayout = LinearLayout(userBaseActivity);
        attachmentLayout!!.visibility = View.GONE

        var answerPanel = ContentLayout(userBaseActivity, null)
        var solutionProps = props.copy()
        solutionProps.number = null
        answerPanel.renderSolution(solutionProps)
        attachmentLayout!!.addView(answerPanel)
        contentLayout.addView(attachmentLayout)
    }

    /**
     * Hook called once at the end of RenderTask.run, after every entry's views have been added.
     */
    open fun onContentRendered() {}

    // Builds the page's views once the content layout has been measured.
    private inner class RenderTask(private val entryContainer: EntryContainer) : Runnable {
        override fun run() {
            entryContainer.entries.forEach { e ->
                val width = contentLayout.measuredWidth - userBaseActivity.dip(20)
                val textStyle = TextStyle(17f, width, e.id, ContextCompat.getColor(userBaseActivity, R.color.testable_text_color))
                if (e.isQuestion) {
                    val questionLayout = ContentLayout(userBaseActivity, this@PageFragment)
                    // A null questionId is looked up as -1, and a question missing from the repo
                    // throws at !!.
                    val question = paperContext.questionRepo.index.findLast(e.questionId ?: -1L)!!
                    val props = QuestionProps(
                        textSize = 17f,
                        width = width,
                        question = question,
                        number = e.questionNo,
                        highlightId = e.id,
                        textColor = ContextCompat.getColor(userBaseActivity, R.color.testable_text_color),
                        readOnly = reviewing,
                        bordered = showAttachments
                    )

                    // The answer store supplies saved inputs and the fragment receives the
                    // layout's callbacks. answered is true in every mode except testing.
                    props.inputLocator = paperPageData
                    props.state = this@PageFragment
                    props.answered = presenter.mode != ViewMode.testing

                    questionLayout.renderContent(props)
                    contentLayout.addView(questionLayout)

                    val maxAttachmentsCount = question.maxAttachmentsCount
                    // The attachment picker appears only while testing, and only for questions
                    // that allow at least one attachment.
                    if (maxAttachmentsCount > 0 && presenter.mode == ViewMode.testing) {
                        val attachmentsView = AttachmentsView2(this@PageFragment)
                        attachmentsView.bind(props, maxAttachmentsCount)
                        contentLayout.addView(attachmentsView)
                    }

                    if (question.formattedSolution != null) {
                        attachAnswerPanel(props)

                        // The panel starts hidden. It becomes visible in view mode when
                        // attachments are shown, or in any mode once uploadedFiles holds a pick;
                        // onActivityResult can also reveal it later.
                        if (showAttachments && presenter.mode == ViewMode.view) {
                            attachmentLayout!!.visibility = View.VISIBLE
                        }

                        if (uploadedFiles.isNotEmpty()) {
                            attachmentLayout!!.visibility = View.VISIBLE

                        }
                    }

                    // Select and boolean questions get an option list. Each option stores its
                    // answer, calls markUnselected on itself and then calls onInputChanged.
                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        val options = OptionsContainerView(userBaseActivity)
                        options.renderOptions(props)
                        contentLayout.addView(options)

                        options.itemViews.forEach { (_, value) ->
                            value.onUserInput = { input, answerText ->
                                storeAnswer(input, answerText)
                                value.markUnselected()
                                onInputChanged(input)
                            }
                        }
                    }

                    if (question.type == QuestionType.textarea) {
                        var inputView = TestableInputView(userBaseActivity, props)
                        inputView.bindQuestion()

                        val textArea = inputView.textArea
                        // On a finished paper the text area can't take touch focus and no input
                        // callback is set, so nothing gets stored.
                        if (parentActivity.isFinished) {
                            textArea.isFocusableInTouchMode = false
                        } else {
                            textArea.isFocusableInTouchMode = true

                            inputView.onUserInput = { input, answerText ->
                                storeAnswer(input, answerText)
                            }
                        }
                        contentLayout.addView(inputView)
                    }

                    // A question entry may also carry a suite, whose content is appended after the
                    // question's inputs, using the question's props as the text style.
                    val suite = paperContext.suiteRepo.index.findLast(e.suiteId ?: -1L)
                    if (suite != null) {
                        addFormattedContent(suite.formattedContent, props)
                    }

                    // View mode adds a result view and the answer content. The state gathers the
                    // question, the saved inputs, the paper item's score and the host's revision
                    // items.
                    if (presenter.mode == ViewMode.view) {
                        val answerSheetId = parentActivity.answerSheetId
                        val answerSheet = parentActivity.answerSheet

                        val state = QuestionState()
                        state.question = question
                        state.progress = paperContext.queue
                        state.enabled = presenter.enabled
                        state.answer = parentActivity.interpretation?.findQuestionDetail(question.id)
                        state.graded = userBaseActivity.getCurrentAccount().isTeacher
                        state.inputs = paperPageData.getAnswersForQuestions(listOf(question)).toMutableList()

                        val item = paperContext.entryRepo.id.findLast(state.question.id) as PaperItem?
                        state.questionScore = item?.questionScore ?: BigFraction.ZERO

                        state.responses = parentActivity.revisionItems.toMutableList()

                        val resultView = QuestionResultView(userBaseActivity)
                        resultView.bind(props, state)
                        contentLayout.addView(resultView)

                        val contentView = QuestionContentView(userBaseActivity)
                        contentView.bindWithAnswers(props, state, answerSheet, parentActivity.paperId, userBaseActivity)
                        contentLayout.addView(contentView)
                    }

                    // Preview shows content only when the presenter is enabled, and its state
                    // carries no saved inputs or score.
                    if (presenter.mode == ViewMode.preview && presenter.enabled) {
                        val previewState = QuestionState()
                        previewState.enabled = presenter.enabled
                        previewState.answer = parentActivity.interpretation?.findQuestionDetail(question.id)
                        previewState.question = question

                        val contentView = QuestionContentView(userBaseActivity)
                        contentView.bind(props, previewState)
                        contentLayout.addView(contentView)
                    }
                } else {
                    // Suite blocks look up their suite by suiteId and throw if it is missing;
                    // every other block renders its own formatted content.
                    if (e.type == BlockType.suite) {
                        val suiteBlock = paperContext.suiteRepo.index.findLast(e.suiteId ?: -1L)!!
                        addFormattedContent(suiteBlock.formattedContent, textStyle)
                    } else {
                        addFormattedContent(e.formattedContent, textStyle)
                    }
                }
            }
            onContentRendered()
        }
    }

    /**
     * Reuses the stored Answer for this input id or creates a new one, overwrites its text and
     * hands it back to the store, so repeated input on one id updates a single record.
     */
    private fun storeAnswer(input: QuestionInput2, newAnswerText: String) {
        var answer = paperPageData.userInputs[input.id]
        if (answer == null) {
            answer = Answer(input)
        }
        answer!!.answerText = newAnswerText
        paperPageData.recordUserInput(answer!!)
    }

    /**
     * Each call appends at the end of contentLayout, so the order of calls sets the order on
     * screen.
     */
    fun addFormattedContent(formattedContent: List<PlainRecord>, props: TextStyle) {
        val view = ContentLinearLayout(userBaseActivity)
        view.addContent(formattedContent, props)
        contentLayout.addView(view)
    }

    /**
     * The queue is paused each time the page becomes visible, before the first input is
     * triggered.
     */
    override fun onShow() {
        paperContext.queue.pause()
        triggerFirstInput()
    }

    /**
     * Leaving the page stops queued speech and releases every Jzvd player.
     */
    override fun onHide() {
        super.onHide()
        paperContext.speechEngine.cancelPending()
        cn.jzvd.Jzvd.releaseAllVideos()
    }

    /**
     * The AnswerListener and ToggleListener callbacks are accepted and ignored here.
     */
    override fun onAnswer(input: QuestionInput2, content: List<InlineElement>) {
    }

    override fun onEditableChanged(editable: Boolean) {

    }

    override fun onSubmittingChanged(submitting: Boolean) {

    }

    /**
     * Walks only the direct children of contentLayout. AttachmentsEvent goes to attachment
     * pickers, and every event goes to question layouts and option lists. Child types not listed
     * here, such as text areas and result views, receive nothing.
     */
    fun dispatchEvent(event: AttachmentEvent) {
        for (index in 0 until contentLayout.childCount) {
            val child = contentLayout.getChildAt(index) as View
            if (event is AttachmentsEvent && child is AttachmentsView2) {
                child.onAttachmentsUploaded(event)
            }
            if (child is ContentLayout) {
                child.dispatchEvent(event)
            }
            if (child is OptionsContainerView) {
                child.dispatchEvent(event)
            }
        }
    }

    // Picked images become attachments; any file over 10 MiB discards the whole selection.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Other request codes and cancelled picks are ignored.
        if (requestCode == AttachmentsView2.requestCode && resultCode == Activity.RESULT_OK) {

            val uris = Matisse.obtainResult(intent).filterNotNull()
            if (uris.isEmpty()) {
                userBaseActivity.showToast("系统无法获取照片，请重试或者尝试从相册中选取")
                return
            }

            // Cleared before copying, so the new pick replaces the previous one.
            uploadedFiles.clear()

            for (uri in uris) {
                val attachment = FileAttachment()
                // Each image is copied to a temp file in the account's recording directory before
                // its size is checked. For example, a 12 MiB file (12,582,912 bytes) exceeds
                // 10,485,760 bytes and drops the whole selection.
                val file = FileUtils.saveUriToTempFile(userBaseActivity, uri, userBaseActivity.accountState.recordingDir)
                if (file.length() > 10 * 1024 * 1024) {
                    userBaseActivity.showToast("请上传小于 10MiB 的文件")
                    uploadedFiles.clear()
                    return
                }
                attachment.fileUrl = file.absolutePath
                uploadedFiles.add(attachment)
            }

            // The solution panel is revealed only if one was built and attachments are shown.
            if (attachmentLayout != null && showAttachments) {
                attachmentLayout!!.visibility = View.VISIBLE
            }

            // Pickers receive the new list through dispatchEvent.
            dispatchEvent(AttachmentsEvent(uploadedFiles))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        paperContext.speechEngine.cancelPending()
        // The shared synthesizer held by paperContext is destroyed only when the host activity is finishing.
        if (activity?.isFinishing == true) {
            paperContext.speechEngine.synthesizer.destroy()
        }
    }

    /**
     * Same cleanup as onHide, so speech and video also stop when the host pauses.
     */
    override fun onPause() {
        super.onPause()
        paperContext.speechEngine.cancelPending()
        cn.jzvd.Jzvd.releaseAllVideos()
    }

    companion object {
        /**
         * Only position goes into the arguments Bundle. reviewing and showAttachments are plain
         * fields, so a fragment that the system recreates gets their default of false.
         */
        fun newInstance(
            position: Int, showAttachments: Boolean,
            reviewing: Boolean
        ): PageFragment {
            val f = PageFragment()
            f.arguments = bundleOf("position" to position)
            f.reviewing = reviewing
            f.showAttachments = showAttachments
            return f
        }
    }
}
