/*
 * Shows one page of a test paper and runs a queue of speaking steps over it. prepareStages clears
 * cached recordings and stored inputs, asks for recording permissions and starts the speech
 * engine. Only then does buildStages fill pendingItems with panel controllers built from the
 * page's entries. startFirstItem locks paging and shows the head of the queue, and each advance
 * moves to the next controller until a SpeakableEvaluator takes over. currentMode is the single
 * active controller sharing questionSpeakablePanel, and canLeave with observeEnabled controls
 * leaving the page while a queue runs.
 */
package com.ll100.leaf.ui.common.testable

import androidx.core.content.ContextCompat
import android.widget.LinearLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.vendor.speech.SpeechEvaluator
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnInitEngineListener
import com.stkouyu.setting.EngineSetting
import com.yanzhenjie.permission.AndPermission
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.util.LinkedList

@lib.common.layout.ContentLayout(R.layout.fragment_testpaper_dialog_page)
open class TestablePageFragment : BaseLeafFragment(), EnabledSource {
  lateinit var containerActivity: TestablePaperActivity
  /**
   * Holds the controller now bound to the panel; setMode pauses it before replacing it, and reset
   * destroys it and sets it to null.
   */
  private var currentMode: SpeakablePanelController? = null

  var showAnalysis = false
  var showAnswer = false
  var pageIndex = 0

  open var position: Int = -1
  /**
   * Set to false by startFirstItem; set back to true by resetPaper or by a confirmed leave in
   * observeEnabled.
   */
  var canLeave = true

  /**
   * The head of this queue is the controller on screen while a sequence runs; buildStages clears
   * it and fills it again.
   */
  private val pendingItems: MutableList<SpeakablePanelController> = LinkedList()

  val questionSpeakablePanel: QuestionSpeakablePanel by bindView(R.id.test_paper_page_speakable_view)

  val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content_layout)

  /**
   * Pauses the player first so audio from the finished step does not keep playing under the next
   * one.
   */
  private fun restartWithMode(mode: SpeakablePanelController) {
    soundPlayer.pause()
    setMode(mode)
  }

  fun addFormattedContent(formattedContent: List<PlainRecord>, props: TextStyle) {
    val contentLayout = ContentLinearLayout(userBaseActivity)
    contentLayout.addContent(formattedContent, props)
    this.contentLayout.addView(contentLayout)
  }

  /**
   * Example: a suite with media followed by an unanswered question with begin and finish media
   * queues MediaEntryPage, PlayEntryStep, CountdownRecordPage and QuestionAudioPlayback. If that
   * question's answers were all recorded, only the MediaEntryPage would be queued, and then
   * removed again.
   */
  fun buildStages(): Observable<Any> {
    pendingItems.clear()

    val q = this.currentPage!!
    q.entries.forEach { e ->
      if (e.isSuite) {
        // The cast throws if no suite is found; a suite lacking either its media URL or its
        // duration adds no step.
        val v = paperContext.suiteRepo.index.findLast(e.suiteId ?: -1) as ContentBlock
        if (v.mediaUrl != null && v.mediaDuration != null) {
          pendingItems.add(MediaEntryPage(e, v))
        }
      }

      if (e.isQuestion) {
        val f = paperContext.questionRepo.index.findLast(e.questionId ?: -1) as Question
        // An empty answer list never counts as fully recorded, so such a question is always
        // queued.
        val answerList = paperPageData.getAnswersForQuestions(listOf(f))
        // Questions whose answers are all recorded already are skipped, together with a leading suite media page
        if (answerList.isNotEmpty() && answerList.all { it.answerAudioUrl != null }) {
          // Only the tail of the queue is checked, so this drops a suite media page only while it
          // is the most recently queued item, not one that earlier queued questions need.
          if (pendingItems.lastOrNull() is MediaEntryPage) {
            pendingItems.removeAt(pendingItems.lastIndex)
          }
          return@forEach
        }

        if (f.beginMediaUrl != null && f.beginMediaDuration != null) {
          pendingItems.add(PlayEntryStep(e, f))
        }

        pendingItems.add(CountdownRecordPage(e, f))

        if (f.finishMediaUrl != null && f.finishMediaDuration != null) {
          pendingItems.add(QuestionAudioPlayback(f.finishMediaUrl!!, f.finishMediaDuration!!.toDouble()))
        }
      }
    }

    // The queue is filled synchronously, so this single value only signals that building has
    // finished.
    return Observable.just(0)
  }

  /**
   * The previous controller is paused before the swap, and the panel is assigned before applyTheme
   * so the theme is applied to it.
   */
  fun setMode(mode: SpeakablePanelController) {
    currentMode?.onPause(this)
    currentMode = mode
    currentMode!!.panel = questionSpeakablePanel
    currentMode!!.applyTheme(this)
  }

  /**
   * Emits an error if permission is denied or the engine fails to initialize.
   */
  fun initSpeechEngine(): Observable<Boolean> {
    return Observable.create<Boolean> { subscriber ->
      val runtime = AndPermission.with(this)
        .runtime()
        .permission(
          "android.permission.RECORD_AUDIO",
          "android.permission.WRITE_EXTERNAL_STORAGE",
          "android.permission.READ_EXTERNAL_STORAGE",
          "android.permission.READ_PHONE_STATE"
        )

      // Only the success callback emits true, so a caller that reacts to the first value goes on
      // after initialization has finished.
      runtime.onGranted { data ->
        val engineSetting = EngineSetting.getInstance(userBaseActivity)
        engineSetting.setEngineType("multi")
        engineSetting.setAutoDetectNetwork(true)

        // The listener is set on the settings before initEngine is called, so the result callbacks
        // can reach the subscriber.
        engineSetting.setOnInitEngineListener(object : OnInitEngineListener {
          override fun onInitEngineFailed() {
            subscriber.onError(LeafException("初始化音频识别引擎失败, 请退出重试!"))
          }

          override fun onInitEngineSuccess() {
            subscriber.onNext(true)
          }

          override fun onStartInitEngine() {
          }
        })

        val mgr = SkEgnManager.getInstance(userBaseActivity)
        mgr.initEngine("YOUR_APP_KEY",
          "YOUR_SECRET_KEY",
          null, engineSetting)
      }

      runtime.onDenied { data: MutableList<String> ->
        subscriber.onError(LeafException("获取麦克风权限失败"))
      }

      // Starts the permission request; the granted or denied callback above runs afterwards.
      runtime.start()
    }
  }

  /**
   * Maps a Long key to a recording file path; clearAudioCache deletes each file before emptying
   * the map.
   */
  val audioCache = HashMap<Long, String>()
  private val compositeDisposable = CompositeDisposable()

  fun clearAudioCache() {
    audioCache.forEach { (_, u) ->
      FileUtils.deleteFileByPath(u)
    }
    audioCache.clear()
  }

  /**
   * Removes the stored input of every input of every question on the current page, then deletes
   * the cached recordings.
   */
  fun resetAnswers() {
    val j = this.currentPage!!

    j.questionList.forEach {
      it.inputs.forEach {
        paperPageData.userInputs.remove(it.id)
      }
    }
    clearAudioCache()
  }

  val soundPlayer = AudioPlayer()

  /**
   * Cleanup runs first, and buildStages runs only after initSpeechEngine emits true, so an error
   * there stops the chain before any stage is queued.
   */
  fun prepareStages(): Observable<Any> {
    return Observable.just(0)
      .doOnNext {
        clearAudioCache()
        resetAnswers()
      }
      .flatMap {
        initSpeechEngine()
      }.flatMap {
        buildStages()
      }
  }

  /**
   * Returns the panel to BindingStep and unlocks paging without touching the queue.
   */
  fun resetPaper() {
    setMode(BindingStep())
    containerActivity.enablePaging()
    canLeave = true
  }

  /**
   * Throws rather than returning null when the page at position is not a QuestionEntry, so the
   * nullable type never yields null here.
   */
  val currentPage: QuestionEntry?
    get() = (pagePresenter.pages[position] as? QuestionEntry)!!

  /**
   * With an empty queue nothing changes: paging stays enabled and canLeave keeps its value.
   */
  fun startFirstItem() {
    if (pendingItems.isNotEmpty()) {
      canLeave = false
      containerActivity.disablePaging()
      setMode(pendingItems.first())
    }
  }

  fun setPaperInfo(paperInfo: AnswerSheet) {
  }

  /**
   * Requires a non-empty queue, because first() throws otherwise. Example: with three queued
   * steps, the third call empties the queue and installs the evaluator for this page.
   */
  open fun advance() {
    pendingItems.remove(pendingItems.first())
    val remaining = pendingItems.firstOrNull()
    if (remaining != null) {
      restartWithMode(remaining)
    } else {
      val dir = userBaseActivity.accountState.recordingDir
      setMode(SpeakableEvaluator(audioCache, currentPage!!, paperContext, paperPageData, dir, this, pageIndex))
    }
  }

  fun dispatchEntryEvent(e: PaperItem?) {
    // A null entry is sent as id -1.
    dispatchEvent(InputIdEvent(e?.id ?: -1))
  }

  fun showSummary() {
    setMode(PlaySpeakablePanelController())
  }

  /**
   * Maps the prompt's button index to a boolean, so 0 is true and any other index is false.
   */
  private object IsZero : Function<Int, Boolean> {
    override fun apply(i: Int) = i == 0
  }

  fun reset() {
    currentMode?.onDestroy(this)
    currentMode = null
  }

  lateinit var pagePresenter: TestPlan

  /**
   * While canLeave is true, leaving is allowed at once without prompting.
   */
  override fun observeEnabled(): Observable<Boolean> {
    if (canLeave) {
      return Observable.just(true)
    }

    // The prompt result is mapped with IsZero, so index 0 ("确定") gives true and confirms leaving.
    // Cleanup in doOnNext runs only when leaving is confirmed.
    return containerActivity.prompt("是否放弃该题？"," 放弃后将不保存","确定", "取消")
      .map(IsZero)
      .doOnNext {
        if (!it) return@doOnNext
        containerActivity.enablePaging()
        canLeave = true
        resetAnswers()
        clearAudioCache()
        this.reset()
      }
  }

  fun showRecordingPage(question: Question) {
    setMode(RecordingPage(question, userBaseActivity.accountState.recordingDir))
  }

  lateinit var paperContext: TestableSession
  lateinit var paperPageData: TestableAnswerStore

  /**
   * The current controller is destroyed first, then the speech evaluator is released and
   * subscriptions are disposed.
   */
  override fun onDestroy() {
    super.onDestroy()

    reset()

    SpeechEvaluator(userBaseActivity).release()
    compositeDisposable.dispose()
  }

  override fun onPause() {
    super.onPause()

    soundPlayer.pause()
  }

  /**
   * Example: three questions with only two answer states, or any state unfilled, shows the
   * summary; otherwise the page opens in BindingStep.
   */
  override fun onShow() {
    super.onShow()

    val j = currentPage!!
    val answerStates = paperPageData.getAnswerStatesForQuestions(j.questionList)

    if (answerStates.size != j.questionList.size || answerStates.any { it.state == AnswerState.unfilled }) {
      showSummary()
    } else {
      setMode(BindingStep())
    }
  }

  override fun onHide() {
    super.onHide()
    // The controller is destroyed when the page is hidden, so onShow always installs a new one.
    reset()
  }

  /**
   * Only children of type ContentLayout or ContentLinearLayout receive the event; other child
   * views are skipped.
   */
  fun dispatchEvent(event: InputIdEvent) {
    for (index in 0 until contentLayout.childCount) {
      val view = contentLayout.getChildAt(index)
      if (view is ContentLayout) {
        view.dispatchEvent(event)
      }

      if (view is ContentLinearLayout) {
        view.dispatchEvent(event)
      }
    }
  }

  /**
   * The position and subject code come from newInstance's arguments; if they are missing, position
   * defaults to 0 and the subject code to "english", which is used as the session language.
   */
  override fun onInitialize() {
    super.onInitialize()

    position = arguments!!.getInt("position",0)
    val subjectCode = arguments!!.getString("subjectCode", "english")
    containerActivity = activity as TestablePaperActivity
    paperContext = containerActivity.paperContext
    paperPageData = containerActivity.paperPageData
    pagePresenter = containerActivity.pagePresenter
    paperContext.language = subjectCode
    containerActivity.initPaperPages()
  }

  override fun onLoadData() {
    this.contentLayout.removeAllViews()

    // Posting defers rendering until after layout, so measuredWidth holds the real width of the
    // container.
    this.contentLayout.post {
      currentPage?.entries?.forEach { e ->
        val contentWidth = this.contentLayout.measuredWidth
        val w = TextStyle(17.toFloat(), contentWidth, e.id, ContextCompat.getColor(userBaseActivity, R.color.testable_text_color))

        if (e.isQuestion) {
          val view = ContentLayout(userBaseActivity, null)
          val questionNo = e.questionNo
          val f = paperContext.questionRepo.index.findLast(e.questionId ?: -1)

          // Question views use the full screen width, while suite and plain entries use the
          // measured container width.
          val contentWidth = ScreenUtils.getScreenWidth(userBaseActivity)
          val questionProps = QuestionProps(17.toFloat(), contentWidth, f!!, questionNo,
            e.id, ContextCompat.getColor(userBaseActivity, R.color.testable_text_color),
            showAnswer, showAnalysis)

          // The answer store is passed to the question props as their inputLocator before
          // rendering.
          questionProps.inputLocator = paperPageData
          view.renderContent(questionProps)
          this.contentLayout.addView(view)
        } else if (e.isSuite) {
          val v = paperContext.suiteRepo.index.findLast(e.suiteId ?: -1)
          addFormattedContent(v!!.formattedContent, w)
        } else {
          addFormattedContent(e.formattedContent, w)
        }
      }
    }
  }

  companion object {
    /**
     * Position and subject code go into the arguments for onInitialize to read, while the display
     * flags and page index are set directly on the new instance.
     */
    fun newInstance(position: Int,
                    showAnalysis: Boolean, showAnswer: Boolean, pageIndex: Int,
                    subjectCode: String, paperInfo: AnswerSheet): TestablePageFragment {

      return TestablePageFragment().apply {
        arguments = bundleOf("position" to position, "subjectCode" to subjectCode)
        this.showAnalysis = showAnalysis
        this.showAnswer = showAnswer
        this.pageIndex = pageIndex
        this.setPaperInfo(paperInfo)
      }
    }
  }
}
