/*
 * Shows a teacher one student's answered test item, read-only, with an optional player for an
 * audio answer. onLoadData reads the item, answer sheet, suite and interpretation from the
 * arguments, fills the name and score headers, and calls renderQuestions to build the content
 * views. When the question expects an audio answer, setupAudioButton wires one button that runs
 * whatever onStopCallback holds. bindPlayerEvents keeps swapping that callback as the player
 * plays, pauses, ends or fails, so one button cycles through play, pause and resume. All player
 * subscriptions share the disposables container, which onDestroy disposes before releasing the
 * player.
 */
package com.ll100.leaf.ui.teacher_workout

import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.BlockType
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.ContentLinearLayout
import com.ll100.leaf.ui.common.testable.OptionsContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestableAnswerStore
import com.ll100.leaf.ui.common.testable.TestableInputView
import com.ll100.leaf.ui.common.testable.TestableSuiteView
import com.ll100.leaf.ui.common.testable.TextStyle
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@lib.common.layout.ContentLayout(R.layout.fragment_teacher_homework_check)
class HomeworkCheckFragment : BaseLeafFragment() {
  companion object Factory {
    /**
     * Stores each value under the key that onLoadData reads back. The suite is added separately
     * with putSerializable, so a null suite comes back as null.
     */
    fun newInstance(questionEntry: PaperItem, answerSheet: AnswerSheet, workathonerName: String?, suite: ContentBlock?, testPaperInfo: TestPaperContext, interpretation: Interpretation): HomeworkCheckFragment {
      val fragment = HomeworkCheckFragment()
      val bundle = bundleOf(
        "questionEntry" to questionEntry,
        "answerSheet" to answerSheet,
        "workathonerName" to workathonerName,
        "testPaperInfo" to testPaperInfo,
        "interpretation" to interpretation
      )
      bundle.putSerializable("suite", suite)
      fragment.arguments = bundle
      return fragment
    }
  }

  lateinit var entry: PaperItem
  lateinit var answerSheet: AnswerSheet
  /**
   * A null or hidden suite means renderQuestions adds no suite view.
   */
  var suite: ContentBlock? = null
    private set
  lateinit var testPaperInfo: TestPaperContext
  lateinit var interpretation: Interpretation
  lateinit var questionRepo: ItemIdQuery
  lateinit var suiteRepo: SuiteRepo

  lateinit var audioPlayer: AudioPlayer
  private val disposables = CompositeDisposable()

  val nameTextView: TextView by bindView(R.id.check_name_text)
  val scoreTextView: TextView by bindView(R.id.check_score_text)
  val audioPlayerLayout: RelativeLayout by bindView(R.id.homework_check_player_layout)
  val progressBar: CircularProgressBar by bindView(R.id.homework_check_progress_bar)
  val audioButton: ImageButton by bindView(R.id.homework_check_image_button)
  val withoutAudioText: TextView by bindView(R.id.homework_without_audio_text)
  val checkAudioLayout: LinearLayout by bindView(R.id.homework_check_audio_layout)
  val contentLayout: LinearLayout by bindView(R.id.homework_content_layout)

  /**
   * The action the audio button runs on each click. Player events reassign it, so the next click
   * pauses, resumes or reloads.
   */
  private var onStopCallback: () -> Unit = { }
  /**
   * Loads the audio from scratch. It stays a no-op until setupAudioButton assigns it.
   */
  private var onPlayCallback: () -> Unit = { }

  private fun bindPlayerEvents(playerStatusObservable: Observable<PlayerEvent>, playerProgressObservable: Observable<Double>) {
    disposables.add(playerProgressObservable.subscribe({
      // Progress is the position over the duration: 30 of 120 gives 0.25, which updateProgress
      // shows as 25. Errors on this stream are ignored.
      updateProgress(it / audioPlayer.duration)
    }, { }))
    disposables.add(playerStatusObservable.subscribe({ status ->
      when (status) {
        PlayerEvent.PLAYING -> {
          showPauseIcon()
          onStopCallback = { audioPlayer.pause() }
        }

        PlayerEvent.PAUSED -> {
          showResumeIcon()
          onStopCallback = { audioPlayer.play() }
        }

        PlayerEvent.ENDED -> {
          resetProgress()
          // After the audio ends, the next click runs onPlayCallback, which builds a new player
          // and plays from the start.
          onStopCallback = { onPlayCallback() }
        }

        else -> {
        }
      }
    }, { error ->
      resetProgress()
      // A failure on the status stream is treated like the end of the audio, so the next click
      // reloads.
      onStopCallback = { onPlayCallback() }
    }))
  }

  private fun prepareAudio(audioUrl: String) {
    // Each load gets a fresh player. Clearing disposables drops the subscriptions bound to the
    // previous player's streams.
    audioPlayer = AudioPlayer()
    disposables.clear()

    // publish makes the streams connectable. bindPlayerEvents subscribes before connect, so events
    // emitted after connect reach those subscribers.
    val playerStatusObservable =
      PlayerEvents.filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
    val playerProgressObservable = PlayerEvents.timeUpdate(audioPlayer).publish()
    bindPlayerEvents(playerStatusObservable, playerProgressObservable)

    // Shows the pause icon while loading, before any PLAYING event arrives.
    showPauseIcon()
    // The event streams are connected only once the player is prepared
    audioPlayer.loadAudio(userBaseActivity, Uri.parse(audioUrl)).subscribe({
      disposables.add(playerStatusObservable.connect())
      disposables.add(playerProgressObservable.connect())
      audioPlayer.play()
    }, { error ->
      resetProgress()
      // On a load failure onStopCallback is left unchanged. After a first click it still calls
      // onPlayCallback, so the next click retries the load.
      userBaseActivity.showError(error)
    }).addToComposite(disposables)
  }

  private fun setupAudioButton(audioUrl: String?) {
    checkAudioLayout.visibility = View.VISIBLE

    // With no URL only the no-audio text shows, and the button is never wired.
    if (audioUrl == null) {
      withoutAudioText.visibility = View.VISIBLE
      return
    }

    audioPlayerLayout.visibility = View.VISIBLE

    audioButton.setOnClickListener {
      onStopCallback()
    }
    // Runs prepareAudio on the main thread.
    onPlayCallback = {
      Observable.just(audioUrl).observeOn(AndroidSchedulers.mainThread()).subscribe { prepareAudio(it) }
    }
    // The first click starts loading and playback.
    onStopCallback = { onPlayCallback() }
  }

  /**
   * Wraps plain formatted records in a ContentLinearLayout at the end of the content area.
   */
  fun addFormattedContent(formattedContent: List<PlainRecord>, props: TextStyle) {
    val content = ContentLinearLayout(userBaseActivity)
    content.addContent(formattedContent, props)
    contentLayout.addView(content)
  }

  /**
   * Indexes the student's answers, applies the built interpretation to the store, then indexes the
   * answers again before building any views.
   */
  fun renderQuestions() {
    val answerStore = TestableAnswerStore()
    val answerInputs = answerSheet.answerInputs
    answerStore.indexAnswers(answerInputs)

    interpretation.build()
    answerStore.onEvent(interpretation)
    answerStore.indexAnswers(answerInputs)

    // Deferred with post so that measuredWidth comes from a finished layout.
    contentLayout.post {
      // Leaves 20dp for margins: at density 3, a width of 1080px becomes 1080 - 60 = 1020.
      val contentWidth = contentLayout.measuredWidth - userBaseActivity.dip(20)
      val color = ContextCompat.getColor(userBaseActivity, R.color.testable_text_color)
      val textStyle = TextStyle(17f, contentWidth, -1L, color)
      if (entry.isQuestion) {
        val content = ContentLayout(userBaseActivity, null)
        val questionNo = entry.questionNo
        // Requires the item to carry a question id that exists in the repo, or !! throws.
        val question = questionRepo.index.findLast(entry.questionId!!)!!
        val id = entry.id
        val questionProps = QuestionProps(17f, contentWidth, question, questionNo, id, color, true, true)
        // Marks the props as answered and has inputs look up their values in answerStore.
        questionProps.answered = true
        questionProps.inputLocator = answerStore
        content.renderContent(questionProps)
        contentLayout.addView(content)

        // Only select and boolean questions get option views.
        if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
          val optionsLayout = OptionsContainerView(userBaseActivity)
          optionsLayout.renderOptions(questionProps)
          contentLayout.addView(optionsLayout)
        }

        if (question.type == QuestionType.textarea) {
          val textArea = TestableInputView(userBaseActivity, questionProps)
          textArea.bindQuestion()
          // Turning off focus-in-touch-mode stops the teacher from editing the student's text.
          textArea.textArea.setFocusableInTouchMode(false)
          contentLayout.addView(textArea)
        }

        // The suite view is right-aligned and drawn without its divider.
        if (this.suite != null && this.suite?.hide == false) {
          val suiteView = TestableSuiteView(userBaseActivity, questionProps)
          suiteView.bindQuestionSuite(this.suite!!)
          val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          )
          layoutParams.gravity = Gravity.RIGHT
          suiteView.titleLayout.layoutParams = layoutParams
          suiteView.dividerView.visibility = View.GONE
          contentLayout.addView(suiteView)
        }
      } else if (entry.type == BlockType.suite) {
        // A missing suite id is looked up as -1, and a failed lookup throws on !!.
        val suite = suiteRepo.index.findLast(entry.suiteId ?: -1L)!!
        addFormattedContent(suite.formattedContent, textStyle)
      } else {
        addFormattedContent(entry.formattedContent, textStyle)
      }

      // Inputs are laid out with their answers after every view is added, and only on ContentLayout children.
      for (index in 0 until contentLayout.childCount) {
        val child = contentLayout.getChildAt(index)
        if (child is ContentLayout) {
          child.finish()
        }
      }
    }
  }

  /**
   * Returns the button to its start state, used after the end, an error or a failed load.
   */
  fun resetProgress() {
    progressBar.progress = 0f
    audioButton.setImageResource(R.drawable.audio_start_simple)
  }

  fun showResumeIcon() {
    audioButton.setImageResource(R.drawable.audio_resume_simple)
  }

  fun showPauseIcon() {
    audioButton.setImageResource(R.drawable.audio_pause_simple)
  }

  fun updateProgress(d: Double?) {
    // Scales the fraction to a whole percent and truncates it, so 0.256 becomes 25. A null value
    // throws.
    progressBar.progress = (d!! * 100).toInt().toFloat()
  }

  /**
   * The player exists only if prepareAudio ran, hence the isInitialized check.
   */
  override fun onDestroy() {
    disposables.dispose()
    if (::audioPlayer.isInitialized) {
      audioPlayer.release()
    }
    contentLayout.removeAllViews()
    super.onDestroy()
  }

  override fun onLoadData() {
    // The keys must match the ones written in newInstance.
    entry = arguments!!.getSerializable("questionEntry") as PaperItem
    answerSheet = arguments!!.getSerializable("answerSheet") as AnswerSheet
    suite = arguments!!.getSerializable("suite") as ContentBlock?
    val workathonerName = arguments!!.getSerializable("workathonerName") as String?
    testPaperInfo = arguments!!.getSerializable("testPaperInfo") as TestPaperContext
    interpretation = arguments!!.getSerializable("interpretation") as Interpretation

    nameTextView.text = "答卷人: ${workathonerName}"
    // questionScore must be set, or !! throws.
    scoreTextView.text = "总分值 ${DateFormatUtils.formatScore(entry.questionScore!!)}"

    questionRepo = testPaperInfo.buildQuestionRepo()
    suiteRepo = testPaperInfo.buildSuiteRepo()

    // An item without a question id is looked up as -1.
    val question = questionRepo.index.findLast(entry.questionId ?: -1L)
    renderQuestions()

    // Finds the student's answer for this question. Its audio URL may be null, which
    // setupAudioButton handles.
    val userAnswer = answerSheet.answerInputs.find { it.questionId == question?.id }
    val audioUrl = userAnswer?.answerAudioUrl

    // Questions whose answer is not audio hide the whole audio area.
    if (question!!.answerIsAudio() == false) {
      checkAudioLayout.visibility = View.GONE
    } else {
      setupAudioButton(audioUrl)
    }

  }
}
