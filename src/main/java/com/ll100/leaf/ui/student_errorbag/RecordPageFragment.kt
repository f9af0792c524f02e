/*
 * Shows one error-bag answer record, taken by position from the host activity's pager, as a
 * read-only question page. onLoadData loads the record and builds a TestableSession and a
 * TestableAnswerStore from it. After a layout pass it fills parentLayout with the video, suite,
 * question stem, solution and options, and wires the detail panel and remove button. The detail
 * panel is a slide-up sheet that broadcasts FlagInput to the rendered views. Audio durations for
 * the record's media items are probed one at a time, and the audio panel is driven by the
 * session's queue player. onInitialize must run before onLoadData, because position and the pager
 * are read there, and paperContext exists only once the load callback has run.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import cn.jzvd.Jzvd
import com.ll100.bang_math.R
import com.ll100.leaf.base.Pager
import com.ll100.leaf.client.ErrorbagRecordsDeleteRequest
import com.ll100.leaf.common.LeafCommon
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerRecord4
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.ItemRecord
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.testable.AttachmentEvent
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.FlagInput
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.SuiteVideoView
import com.ll100.leaf.ui.common.testable.TestableAnswerStore
import com.ll100.leaf.ui.common.testable.TestableSession
import com.ll100.leaf.ui.common.testable.TestableSuiteView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvent.ENDED
import com.ll100.leaf.utils.PlayerEvent.PAUSED
import com.ll100.leaf.utils.PlayerEvent.PLAYING
import com.ll100.leaf.utils.PlayerEvents
import kotterknife.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf

/**
 * The removed flag, the session and the answer store live for the fragment's lifetime, but
 * onLoadData rebuilds the view tree and the store on each call.
 */
@lib.common.layout.ContentLayout(R.layout.fragment_record_page)
class RecordPageFragment : BaseLeafFragment() {

    val audioControlPanelView by bindView<AudioControlPanelView>(R.id.record_source_audio)
    val recordDetailView by bindView<RecordDetailView>(R.id.record_detail_view)
    /**
     * Container for every rendered question view; it is cleared on each load and scanned by
     * broadcastPlayerEvent.
     */
    val parentLayout by bindView<LinearLayout>(R.id.record_parent_layout)

    /**
     * Host activity, cast in onInitialize; it supplies the pager this page reads from.
     */
    lateinit var testPaperView: RecordPageActivity
    /**
     * Stays -1 until onInitialize reads the argument, which falls back to 0 if the key is absent.
     */
    var position: Int = -1
        private set
    lateinit var errorbagRecordPaginations: Pager<AnswerRecord4>

    /**
     * Recreated for each loaded record; its queue player feeds the audio panel and is paused in
     * onHide and released in onDestroyView.
     */
    lateinit var paperContext: TestableSession
    lateinit var questionContentView: ContentLayout
    lateinit var paperPageData: TestableAnswerStore

    /**
     * Set to true only after a successful delete; updateRemoveButton then shows the text instead
     * of the button for the rest of this fragment's life.
     */
    var removed = false
    private var answerInputs: List<AnswerInput> = mutableListOf()

    companion object {
        // The position goes into the arguments bundle so it survives fragment recreation;
        // onInitialize reads it back.
        fun newInstance(position: Int): RecordPageFragment {
            val fragment = RecordPageFragment()
            val bundle = bundleOf("position" to position)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Works on a copy of the props with number cleared, so the solution renders unnumbered while
     * the shared props used by the other views keep their number. The wrapping LinearLayout means
     * this view is not a direct ContentLayout child, so broadcastPlayerEvent and the reset loop
     * skip it.
     */
    private fun addContentView(queigProps: QuestionProps) {
        val linearLayout = LinearLayout(userBaseActivity)
        val questonView2 = ContentLayout(userBaseActivity, null)
        val content2 = queigProps.copy()
        content2.number = null
        questonView2.renderSolution(content2)
        linearLayout.addView(questonView2)
        parentLayout.addView(linearLayout)
    }

    /**
     * Tag 100 marks the panel closed and 200 marks it open. The height is read before the content
     * is made visible, and the toggle itself runs in post so it sees the laid-out sizes.
     */
    private fun bindDetailToggle() {
        recordDetailView.detailLayout.tag = 100
        recordDetailView.detailLayout.setOnClickListener {
            val measuredHeight = recordDetailView.height
            recordDetailView.contentLayout.visibility = View.VISIBLE
            recordDetailView.post {
                if (recordDetailView.detailLayout.tag == 100) {
                    recordDetailView.translationY = 0f
                    recordDetailView.detailOpenText.text = "关闭题目详解"
                    recordDetailView.detailLayout.tag = 200

                    // Bottom padding equal to the open panel's height lets the question content
                    // scroll clear of the sheet.
                    parentLayout.setPadding(0, 0, 0, recordDetailView.height)

                    broadcastPlayerEvent(FlagInput(true))

                    val animation = AnimationUtils.loadAnimation(activity, R.anim.pop_enter_anim)
                    recordDetailView.startAnimation(animation)
                } else {
                    parentLayout.setPadding(0, 0, 0, 0)
                    recordDetailView.detailOpenText.text = "打开题目详解"
                    // When closing, the panel slides down so only its header strip shows; for
                    // example, a height of 600 with an 80-pixel header gives translationY 520.
                    val hideY = measuredHeight.toFloat() - recordDetailView.detailLayout.height
                    recordDetailView.translationY = hideY
                    recordDetailView.detailLayout.tag = 100

                    broadcastPlayerEvent(FlagInput(false))

                    val animation = AnimationUtils.loadAnimation(activity, R.anim.pop_exit_anim)
                    recordDetailView.startAnimation(animation)
                }
            }
        }
    }

    /**
     * The negative button needs no action, because AlertDialog buttons dismiss the dialog
     * themselves.
     */
    private object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {

        }
    }

    private inner class RemoveClickListener(private val record: AnswerRecord4) : View.OnClickListener {
        override fun onClick(view: View?) {
            val builder = AlertDialog.Builder(userBaseActivity)
            // The dialog cannot be cancelled, so the user must choose one of the two buttons.
            builder.setCancelable(false)
            builder.setMessage("确定要将错题移出错题袋")
            builder.setPositiveButton("确定",
                    ConfirmRemoveListener())
            builder.setNegativeButton("取消", CancelDialogListener)
            userBaseActivity.showBuilderDialog(builder)
        }

        /**
         * The button is disabled while the request is in flight, which blocks duplicate deletes;
         * the record is removed by its question id alone.
         */
        inner class ConfirmRemoveListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                userBaseActivity.showProgress("正在移除")
                recordDetailView.removeButtton.isEnabled = false
                userBaseActivity.request(ErrorbagRecordsDeleteRequest().also {
                    it.setPath()
                    it.setQuestionIds(listOf(record.question.id))
                })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally {
                            recordDetailView.removeButtton.isEnabled = true
                            userBaseActivity.dismissCurrentDialog()
                        }
                        .subscribe(RemoveSuccessConsumer(), RemoveErrorConsumer())
            }

            inner class RemoveErrorConsumer : Consumer<Throwable> {
                override fun accept(e: Throwable) {
                    userBaseActivity.showError(e)
                }
            }

            /**
             * After success the button is swapped for the removed text, and a LeafCommon is posted
             * on the default EventBus for any subscribers.
             */
            inner class RemoveSuccessConsumer : Consumer<String> {
                override fun accept(s: String) {
                    removed = true
                    updateRemoveButton(record)
                    EventBus.getDefault().post(LeafCommon())
                }
            }
        }
    }

    /**
     * A click listener is attached only while the record is not removed, so a removed record
     * cannot be submitted again from this view.
     */
    private fun updateRemoveButton(record: AnswerRecord4) {
        if (removed) {
            recordDetailView.removeButtton.visibility = View.GONE
            recordDetailView.removeTextView.visibility = View.VISIBLE
        } else {
            recordDetailView.removeButtton.visibility = View.VISIBLE
            recordDetailView.removeTextView.visibility = View.GONE
            recordDetailView.removeButtton.setOnClickListener(RemoveClickListener(record))
        }
    }

    /**
     * Runs on every layout pass of onLoadData. It rebinds the toggle and button and resets the
     * translation before the correct answer is shown. If the record has no media items it returns
     * early, and the detail view gets no item list.
     */
    private fun bindRecord(props: QuestionProps, record: AnswerRecord4) {

        bindDetailToggle()

        updateRemoveButton(record)

        recordDetailView.translationY = 0f

        recordDetailView.showCorrectAnswer(props, record)

        val startItems = collectMediaItems(record)
        if (startItems.isEmpty()) {
            return
        }
        // distinct ensures each audio URL is probed once, even when several items share it.
        val startUrl = startItems.map { it.getAudioUrl() }
                .distinct()
        // Emits once up front and again after each loaded audio, so the urls are loaded one by one
        val limit = BehaviorSubject.createDefault(1)
        // Each URL gets a throwaway AudioPlayer that is released right after its duration is read;
        // the reduce step collects the results into a map from URL to duration.
        Observable.zip(Observable.fromIterable(startUrl), limit, BiFunction<String, Int, String> { url, _ -> url })
                .flatMap({ url ->
                    val player = AudioPlayer()
                    player.loadAudio(userBaseActivity, Uri.parse(url.toString()))
                            .map {
                                val t = player.duration
                                player.release()
                                limit.onNext(1)
                                Pair(url.toString(), t)
                            }
                })
                .reduce(HashMap<String, Double>(), BiFunction { result: HashMap<String, Double>, pair: Pair<String, Double> ->
                    result[pair.first] = pair.second
                    result
                })
                .subscribe({ map ->
                    startItems.filter {
                        if (it.getScore() == null) {
                            it.setScore(map[it.getAudioUrl()])
                        }
                        it.scoreGap() > 3
                    }
                            .also { recordDetailView.setItemsWithErrorHandler(it) { error -> userBaseActivity.showError(error) } }
                }, { userBaseActivity.showErrorAndFinish(it) })

    }

    /**
     * The suite's mediaDuration, when set, wins over the player's duration and also clips
     * playback. For example, with mediaDuration 30 and a position of 30.2, the player pauses,
     * rewinds to 0 and the progress resets; with no mediaDuration nothing is clipped.
     */
    fun bindPlayer(player: AudioPlayer, suite: ContentBlock) {
        val mediaDuration = suite.mediaDuration
        val duration = suite.mediaDuration?.toDouble() ?: player.duration

        PlayerEvents.timeUpdate(player)
                .subscribe({ position ->
                    audioControlPanelView.updateProgress(position, duration)
                    if (mediaDuration != null && position > mediaDuration) {
                        player.pause()
                        player.seekToSeconds(0.0)
                        audioControlPanelView.updateProgress(0.0, duration)
                    }

                })

        PlayerEvents.event(player).subscribe({ state -> handlePlayerState(state) }, { userBaseActivity.showError(it) })
    }

    /**
     * i is the width that onLoadData passes in from the measured parent.
     */
    fun addVideoView(suite: ContentBlock, i: Int) {
        val view = SuiteVideoView(userBaseActivity)
        view.showSuite(suite, i)
        parentLayout.addView(view)
    }

    /**
     * Numbering: 1 is the begin media, and 2 onward follow the answer inputs by position. The
     * index advances even for inputs without audio, so begin media plus inputs [audio, none,
     * audio] give 1, 2 and 4. The finish media is number 99 and is added only when both its URL
     * and its duration are present.
     */
    fun collectMediaItems(record: AnswerRecord4): List<ItemRecord> {
        val question = record.question

        val startItems = mutableListOf<ItemRecord>()
        question.beginMediaUrl?.also {
            startItems.add(ItemRecord(1, 0.0, null, it))
        }

        var index = 2
        record.answerInputs.forEach {
            it.answerAudioUrl?.also { startItems.add(ItemRecord(index, 0.0, null, it)) }
            index++
        }
        val finishMediaUrl = question.finishMediaUrl
        val finishMediaDuration = question.finishMediaDuration
        if (finishMediaUrl != null && finishMediaDuration != null) {
            startItems.add(ItemRecord(99, 0.0, finishMediaDuration.toDouble(), finishMediaUrl))
        }
        return startItems
    }

    /**
     * Only an audio suite that has a media URL counts; video suites and suites without a URL give
     * null, which hides the panel.
     */
    fun findAudioSuite(record: AnswerRecord4): ContentBlock? {
        val suite = record.questionSuite
        return if (suite != null && suite.mediaType == MediaKind.audio && suite.mediaUrl != null) {
            suite
        } else {
            null
        }
    }

    /**
     * Syncs the panel to the queue's current state first: a playing or paused queue shows its
     * position, and any other state resets the progress. It then subscribes for later updates.
     */
    fun updateAudioPanel(record: AnswerRecord4) {
        val suite = findAudioSuite(record)
        val player = paperContext.queue
        if (suite == null) {
            audioControlPanelView.visibility = View.GONE
        } else {
            audioControlPanelView.visibility = View.VISIBLE

            handlePlayerState(player.state)
            if (arrayListOf(PLAYING, PAUSED).contains(player.state)) {
                audioControlPanelView.updateProgress(player.position, suite.mediaDuration?.toDouble()
                        ?: player.duration)
            } else {
                audioControlPanelView.resetProgress()
            }
            bindPlayer(player, suite)
            audioControlPanelView.bind(suite, paperContext)
        }
    }

    /**
     * States other than these three leave the panel unchanged.
     */
    fun handlePlayerState(state: PlayerEvent) {
        when {
            PLAYING == state -> audioControlPanelView.showPlaying()
            PAUSED == state -> audioControlPanelView.showPaused()
            ENDED == state -> audioControlPanelView.resetView()
        }
    }

    /**
     * Releases both players and every Jzvd video when the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recordDetailView.audioPlayer.release()
        paperContext.queue.release()
        Jzvd.releaseAllVideos()
    }

    /**
     * Audio is only paused here, so the players remain usable after the page is shown again;
     * videos are released.
     */
    override fun onHide() {
        super.onHide()
        recordDetailView.audioPlayer.pause()
        paperContext.queue.pause()
        Jzvd.releaseAllVideos()
    }

    override fun onInitialize() {
        testPaperView = getActivity() as RecordPageActivity
        position = arguments!!.getInt("position", 0)
        errorbagRecordPaginations = testPaperView.errorbagRecordPaginations
    }

    /**
     * The detail panel starts closed, and a new answer store is built on each load. Exceptions
     * thrown synchronously inside the subscribe block are routed by RxJava to the error consumer,
     * which calls showError.
     */
    override fun onLoadData() {
        recordDetailView.contentLayout.visibility = View.GONE
        recordDetailView.detailOpenText.text = "打开题目详解"

        paperPageData = TestableAnswerStore()

        Observable.just("OK").subscribe({
            errorbagRecordPaginations.load(position, 0L) { record ->
                val question = record.question
                val question_suite = record.questionSuite
                val paperInterperation = record.interpretation
                // The interpretation is built before it is handed to the answer store.
                paperInterperation.build()

                paperContext = TestableSession.createFromRecord(record, userBaseActivity)
                answerInputs = record.answerInputs.toMutableList()
                paperPageData.indexAnswers(answerInputs)
                paperPageData.onEvent(paperInterperation)

                // Clearing avoids duplicated views on reload, and the work is posted so that
                // measuredWidth is known before it becomes the props width.
                parentLayout.removeAllViews()
                parentLayout.post {

                    val queigProps = QuestionProps(17F, parentLayout.measuredWidth, question,
                            question.suitePosition,
                            record.question.id,
                            ContextCompat.getColor(userBaseActivity, R.color.testable_text_color),
                            false,
                            true)
                    queigProps.answered = true
                    // Rendered views receive the answer store through inputLocator, and answered
                    // is set because this page shows a finished record.
                    queigProps.inputLocator = paperPageData

                    /**
                     * add video view
                     */
                    if (question_suite != null && question_suite.mediaType == MediaKind.video) {
                        // The children are added in this order: video, suite, stem, solution,
                        // options.
                        addVideoView(question_suite, queigProps.width)
                    }

                    bindRecord(queigProps, record)


                    /**
                     * show suite
                     */

                    question_suite?.also {
                        if (it.hide != true) {
                            val suiteView = TestableSuiteView(userBaseActivity, queigProps)
                            suiteView.bindQuestionSuite(it)
                            parentLayout.addView(suiteView)
                        }
                    }

                    /**
                     * show question stem
                     */
                    questionContentView = ContentLayout(userBaseActivity, null)
                    questionContentView.renderContent(queigProps)
                    parentLayout.addView(questionContentView)

                    // The reset reaches only the ContentLayout children added so far, because the
                    // solution and options are added after this loop.
                    for (index in 0 until parentLayout.childCount) {
                        val view = parentLayout.getChildAt(index)
                        if (view is ContentLayout) {
                            view.reset()
                        }
                    }

                    if (!question.formattedSolution.isNullOrEmpty()) {
                        addContentView(queigProps)
                    }

                    /**
                     * show select or boolean options
                     */
                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        question.options.forEach {
                            val option = OptionView(userBaseActivity)
                            option.bind(it, queigProps)
                            parentLayout.addView(option)
                        }
                    }
                }

                /**
                 * bind event listener and update play control panel view
                 */
                updateAudioPanel(record)

            }
        }, {
            userBaseActivity.showError(it)
        })
    }

    /**
     * Only direct children that are a ContentLayout or an OptionView receive the event; views
     * nested in wrappers, such as the solution from addContentView, are not visited.
     */
    fun broadcastPlayerEvent(event: AttachmentEvent) {
        for (index in 0 until parentLayout.childCount) {
            val view = parentLayout.getChildAt(index)
            if (view is ContentLayout) {
                view.dispatchEvent(event)
            }
            if (view is OptionView) {
                view.updateResult(event)
            }
        }
    }
}
