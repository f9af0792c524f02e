/*
 * Shows one homework question to a teacher, with two lists of students split by whether their
 * answer sheet still has a pending input for that question. onSetup reads the homework, item,
 * optional suite and test paper from the intent. loadData then fetches the answer sheets and the
 * interpretation in parallel, and only after both arrive are the lists split and the question
 * drawn, since drawing reads the interpretation. Picking a student opens QuestionReviseActivity,
 * and a returned sheet replaces its old copy by id before the lists are rebuilt. When the suite
 * carries audio, a player and its event subscriptions stay alive until onDestroy releases them.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.HomeworkRequest
import com.ll100.leaf.client.InterpretationRequest
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.BlockType
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.UserInputStatus
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.QuestionFooterView
import com.ll100.leaf.ui.common.testable.OptionsContainerView
import com.ll100.leaf.ui.common.testable.TestableSuiteView
import com.ll100.leaf.ui.common.testable.TestableInputView
import com.ll100.leaf.ui.common.testable.TextStyle
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.InterpretationBuilder
import com.ll100.leaf.ui.common.testable.FormattedContentView
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import kotterknife.bindView

/**
 * The annotation supplies the layout in which the lazy kotterknife bindings below look up their
 * ids.
 */
@lib.common.layout.ContentLayout(R.layout.activity_workathoners_question_state)
class WorkathonersQuestionStateActivity : BaseActivity() {

    val checkedLayout by bindView<LinearLayout>(R.id.workathoner_homework_checked_layout)
    val checkedRecycleView by bindView<RecyclerView>(R.id.workathoner_homework_state_checked)
    val uncheckedLayout by bindView<LinearLayout>(R.id.workathoner_homework_unchecked_layout)
    val uncheckedRecycleView by bindView<RecyclerView>(R.id.workathoner_homework_state_unchecked)
    val contentLayout by bindView<LinearLayout>(R.id.content_layout)
    val audioControlPanelView by bindView<AudioControlPanelView>(R.id.audio)

    /**
     * homework, questionEntry, question and testPaper are set from the intent in onSetup, and
     * interpretation is set only when loadData succeeds. renderQuestion must not run before that.
     */
    lateinit var homework: CoursewareDetail
    lateinit var questionEntry: PaperItem
    lateinit var question: Question
    lateinit var testPaper: TestPaper
    lateinit var interpretation: Interpretation

    /**
     * Null when the intent has no "questionSuite" extra, in which case no suite header or audio
     * panel is shown.
     */
    var questionSuite: ContentBlock? = null
        private set
    private var workathoners: ArrayList<ClassStudent> = ArrayList()
    /**
     * Replaced by the fetched list, which is an ArrayList. onActivityResult relies on that when it
     * casts it to MutableList to swap one sheet in place.
     */
    var answerSheets: List<AnswerSheet> = ArrayList()
    /**
     * Both lists are cleared and rebuilt from answerSheets on every refresh, then handed to the
     * adapters.
     */
    private val checkedAnswerSheets: MutableList<AnswerSheet> = ArrayList()
    private val uncheckedAnswerSheets: MutableList<AnswerSheet> = ArrayList()
    /**
     * Holds the progress and state subscriptions of the audio player, and is disposed in
     * onDestroy.
     */
    private val audioDisposables = CompositeDisposable()
    private var audioPlayer: AudioPlayer? = null


    override fun onSetup(savedInstanceState: Bundle?) {
        super.onSetup(savedInstanceState)
        setTitleText("作业详情")
        // Every extra except "questionSuite" must be present and of the cast type, or setup
        // throws. The entry must also carry a question because of the !! below.
        workathoners = intent.getSerializableExtra("workathoners") as ArrayList<ClassStudent>
        homework = intent.getSerializableExtra("homework") as CoursewareDetail
        questionEntry =
                intent.getSerializableExtra("questionEntry") as PaperItem
        questionSuite =
                intent.getSerializableExtra("questionSuite") as ContentBlock?
        testPaper = intent.getSerializableExtra("testPaper") as TestPaper
        question = questionEntry.question!!
        loadData()
    }

    private fun renderQuestion() {
        // Answers stay hidden while the explanation and each student's result are shown.
        val builder = InterpretationBuilder(this).apply {
            showAnswer = false
            showExplanation = true
            showResult = true
        }

        // The interpretation is built before it is attached to the builder that every view below
        // reads.
        interpretation.build()
        builder.interpretation = interpretation
        // Posting defers drawing until the layout has been measured, because measuredWidth is zero
        // before that. For example, a 1080 px wide layout on a density-3 screen gives 1080 - 60 =
        // 1020 px of text width.
        contentLayout.post {
            val textWidth = this.contentLayout.measuredWidth - dip(20)
            val textColor = ContextCompat.getColor(this, R.color.testable_text_color)
            val props = TextStyle(17f, textWidth, -1L, textColor)

            // Three cases: a real question gets its suite, stem, options or answer box and footer;
            // a suite item shows only its suite's formatted content; any other item shows its own
            // formatted content.
            if (questionEntry.isQuestion) {
                val questionView = ContentLayout(this, null)
                val question = questionEntry.question!!
                val questionProps = QuestionProps(
                    17f, textWidth,
                    question,
                    questionEntry.questionNo,
                    builder,
                    questionEntry.id,
                    textColor,
                    questionEntry.questionScore,
                    showQuestionScore = true,
                    hideResultIfMissing = true
                )

                // The suite header is added only when not hidden, but its audio is wired up either
                // way.
                questionSuite?.let { questionSuite ->
                    if (!questionSuite.hide) {
                        TestableSuiteView(this, questionProps).also { view ->
                            view.bindQuestionSuite(questionSuite)
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                gravity = Gravity.LEFT
                            }.let {
                                view.titleLayout.layoutParams = it
                            }
                            view.dividerView.visibility = View.VISIBLE
                            contentLayout.addView(view)
                        }
                    }

                    questionSuite.mediaUrl?.let {
                        if (questionSuite.mediaType == MediaKind.audio) {
                            audioControlPanelView.visibility = View.VISIBLE
                            // The player is kept in the field so onDestroy can pause it.
                            val player = AudioPlayer()
                            audioPlayer = player
                            player.load(android.net.Uri.parse(it))
                            handleAudioEvent(audioControlPanelView, player.state())
                            // Right after loading, the state decides the panel: playing or paused
                            // shows the current position against the suite's stated duration, or
                            // the player's own duration when none is stated; any other state
                            // resets the panel.
                            if (arrayListOf(PlayState.PLAYING, PlayState.PAUSED).contains(player.state())) {
                                audioControlPanelView.setProgress(player.currentTime(), questionSuite.mediaDuration?.toDouble() ?: player.duration())
                            } else {
                                audioControlPanelView.reset()
                            }
                            bindAudioPlayer(audioControlPanelView, player, questionSuite)
                            audioControlPanelView.bindSuite(questionSuite, builder)
                        }
                    }
                }

                questionView.renderContent(questionProps)
                contentLayout.addView(questionView)

                if (question.type == QuestionType.select || question.type == QuestionType.boolean_) {
                    val selectView = OptionsContainerView(this)
                    selectView.renderOptions(questionProps)
                    contentLayout.addView(selectView)
                }
                if (question.type == QuestionType.textarea) {
                    val textAreaView = TestableInputView(this, questionProps)
                    textAreaView.bindQuestion()
                    // The box cannot take focus from touches, so the teacher sees the answer but
                    // cannot type into it.
                    textAreaView.textArea.isFocusableInTouchMode = false
                    contentLayout.addView(textAreaView)
                }
                // bind may return null, and the footer is added only when it returns a view, with
                // its bottom divider hidden.
                val footerView = QuestionFooterView(this).bind(questionProps)?.apply {
                    bottomDivider.visibility = View.GONE
                }
                footerView?.let {
                    contentLayout.addView(it)
                }
            } else if (questionEntry.type == BlockType.suite) {
                val suite = questionEntry.suite!!
                showFormattedContent(suite.formattedContent, props)
            } else {
                showFormattedContent(questionEntry.formattedContent, props)
            }

            (0 until contentLayout.childCount).forEach { index ->
                val view = contentLayout.getChildAt(index)
                if (view is ContentLayout) {
                    view.reset()
                }
            }
        }
    }

    /**
     * States other than playing, paused and ended leave the panel unchanged.
     */
    fun handleAudioEvent(audioControlPanelView: AudioControlPanelView, event: PlayState) {
        when (event) {
            PlayState.PLAYING -> audioControlPanelView.showPlaying()
            PlayState.PAUSED -> audioControlPanelView.showPaused()
            PlayState.ENDED -> audioControlPanelView.showEnded()
            else -> Unit
        }
    }

    fun bindAudioPlayer(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, questionSuite: ContentBlock) {
        // t keeps the suite's stated duration, which may be null, as the playback limit; duration
        // is what the progress bar measures against.
        val t = questionSuite.mediaDuration
        val duration = questionSuite.mediaDuration?.toDouble() ?: player.duration()

        // For example, with a stated duration of 30 and a progress event of 30.4, playback pauses,
        // seeks to 0 and the bar shows 0 of 30. With no stated duration, playback runs to the
        // player's end.
        audioDisposables.add(AudioPlayerEvents.events.progressOf(player).subscribe { progress ->
            audioControlPanelView.setProgress(progress, duration)
            // 超过素材时长后暂停并回到开头
            t?.toDouble()?.let {
                if (progress > it) {
                    player.pause()
                    player.seek(0.0)
                    audioControlPanelView.setProgress(0.0, duration)
                }
            }
        })
        // State changes update the panel buttons, and errors go to handleError.
        audioDisposables.add(AudioPlayerEvents.events.stateOf(player).subscribe({ event ->
            handleAudioEvent(
                audioControlPanelView,
                event
            )
        }, { handleError(it) }))
    }

    fun showFormattedContent(formattedContent: List<PlainRecord>, props: TextStyle) {
        FormattedContentView(this).also { view ->
            view.render(formattedContent, props)
            contentLayout.addView(view)
        }
    }

    companion object {
        /**
         * Used both as the request code when opening QuestionReviseActivity and as the result code
         * that onActivityResult accepts.
         */
        private var answerSheetRequestCode = 110
        fun getRequestCode(): Int {
            return answerSheetRequestCode
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The check is on resultCode, not requestCode, so any result delivered with 110 is treated
        // as a revised sheet.
        if (resultCode == answerSheetRequestCode) { // 按 id 替换修改后的答题卡
            // The result must carry an "answerSheet" extra. The sheet with the same id is
            // overwritten at its index, then both lists are rebuilt.
            val tempAnswerSheet = data?.getSerializableExtra("answerSheet") as AnswerSheet
            val oldAnswerSheet = answerSheets.firstOrNull { it.id == tempAnswerSheet.id }
            (answerSheets as MutableList<AnswerSheet>).set(answerSheets.indexOf(oldAnswerSheet), tempAnswerSheet)
            refreshAnswerSheets()
        }
    }

    private fun loadData() {
        // Both requests run together, and the zipper only stores the two results and returns an
        // unused placeholder. On the main thread the lists are built first, then the question is
        // drawn. A failure of either request goes to handleError and nothing is drawn.
        Single.zip(fetchAnswerSheets(), fetchInterpretation(),
                BiFunction<List<AnswerSheet>, Interpretation, Any> { t1, t2 ->
                    answerSheets = t1
                    interpretation = t2
                    "" }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            refreshAnswerSheets()
            renderQuestion() }, { handleError(it) })
    }

    fun fetchAnswerSheets(): Single<ArrayList<AnswerSheet>> {
        return request(HomeworkRequest().apply { prepare().homework(homework) })
    }

    private fun fetchInterpretation(): Single<Interpretation> {
        return request(InterpretationRequest().apply { prepare().testPaper(testPaper) })
    }

    /**
     * A sheet goes into checkedAnswerSheets when one of its inputs for this question has pending
     * status; sheets with no input for this question, or none pending, go to the other list.
     * Example: inputs [q5 pending, q7 done] for question 5 are checked, while [q5 done] is
     * unchecked.
     */
    private fun refreshAnswerSheets() {
        checkedAnswerSheets.clear()
        uncheckedAnswerSheets.clear()
        answerSheets.forEach {
            val checkedUserInput =
                    it.userInputs.filter { it.questionId == question.id }.firstOrNull {
                        it.status == UserInputStatus.pending
                    }
            if (checkedUserInput !== null) checkedAnswerSheets.add(it)
            else uncheckedAnswerSheets.add(it)
        }
        // Students are matched by id to the sheets' studentId. Every class student must carry a
        // student, and one without a sheet lands in neither list.
        val uncheckedWorkathonersId = uncheckedAnswerSheets.map { it.studentId }
        val checkedWorkathonersId = checkedAnswerSheets.map { it.studentId }
        var uncheckedWorkathoners = workathoners.filter { uncheckedWorkathonersId.contains(it.student!!.id) }
        var checkedWorkathoners = workathoners.filter { checkedWorkathonersId.contains(it.student!!.id) }
        // When both groups are non-empty, both layouts stay visible.
        if (uncheckedWorkathoners.isNotEmpty()) {
            checkedLayout.visibility = View.VISIBLE
            if (checkedWorkathoners.isEmpty()) uncheckedLayout.visibility = View.GONE
        }
        if (checkedWorkathoners.isNotEmpty()) {
            uncheckedLayout.visibility = View.VISIBLE
            if (uncheckedWorkathoners.isEmpty()) checkedLayout.visibility = View.GONE
        }
        // checkedRecycleView is given the sheets with no pending input and their students, and
        // uncheckedRecycleView the ones with a pending input. Both adapters get openQuestionRevise
        // as their callback, and adapters and layout managers are recreated on every refresh.
        checkedRecycleView.adapter = AnswerSheetAdapter(uncheckedWorkathoners, uncheckedAnswerSheets,
                this, questionEntry, homework, ::openQuestionRevise)
        checkedRecycleView.layoutManager = LinearLayoutManager(this)
        uncheckedRecycleView.adapter = AnswerSheetAdapter(checkedWorkathoners, checkedAnswerSheets,
                this, questionEntry, homework, ::openQuestionRevise)
        uncheckedRecycleView.layoutManager = LinearLayoutManager(this)
    }

    private fun openQuestionRevise(answerSheet: AnswerSheet, workathoner: ClassStudent) {
        // questionSuite may be null here and is passed as is.
        val params = arrayOf(
            "answerSheet" to answerSheet,
            "workathoner" to workathoner,
            "questionEntry" to questionEntry,
            "questionSuite" to questionSuite,
            "homework" to homework)
        startActivityForResult<QuestionReviseActivity>(answerSheetRequestCode, *params)
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Leaving returns HomeworkMainActivity's code as the result code, with an empty intent.
        setResult(HomeworkMainActivity.getRequestCode(), intent)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Subscriptions are disposed first so no event reaches the panel after teardown; a playing
        // player is then paused and dropped.
        audioDisposables.dispose()
        audioPlayer?.let { if (it.state() == PlayState.PLAYING) it.pause() }
        audioPlayer = null
        super.onDestroy()
    }

}
