/*
 * Binds each cart draft to a list row. A row shows the first question's category, a selection icon
 * that toggles all of the draft's question ids together, the rendered questions, and the draft's
 * paper as a suite with an optional audio panel. Selection lives in the adapter's id set and is
 * mirrored to the session store on every tap, after which two bus events announce the change. Each
 * holder owns at most one AudioPlayer: binding a new one stops the previous player, and recycling
 * the row stops it and resets the panel.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.ContentLinearLayout
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestableSession
import com.ll100.leaf.ui.common.testable.TextStyle
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

class CartAddAdapter(cartQuestions: MutableList<CartDraft>, val userBaseActivity: AuthenticatedActivity, val schoolbook: Schoolbook) : BaseQuickAdapter<CartDraft, AudioPanelViewHolder>(R.layout.cart_add_list_item, cartQuestions) {
  /**
   * Grows on every bind from the session store. Ids leave it only when a row whose ids were all
   * selected is tapped.
   */
  val selectedQuestionIds = HashSet<Long>()

  // Lets the row runnables reach the adapter's protected context
  internal val adapterContext: Context
    get() = mContext

  override fun convert(holder: AudioPanelViewHolder, cartQuestion: CartDraft) {
    val itemView = holder.itemView

    val categoryTextView = itemView.findViewById<TextView>(R.id.category)
    val question = cartQuestion.questions.first()
    categoryTextView.text = question.category.name
    val layout = itemView.findViewById<LinearLayout>(R.id.content)
    layout.removeAllViews()

    val checkIcon = itemView.findViewById<ImageView>(R.id.errorbag_selected_icon)

    // This is a union only. Ids already in the set but missing from the stored list are kept, so
    // the set can hold more than the session.
    this.selectedQuestionIds.addAll((userBaseActivity.session.selectedCartQuestionIds.get() as ArrayList<Long>?) ?: arrayListOf())

    val questionIds = cartQuestion.questions.map { it.id }
    this.updateCheckIcon(this.selectedQuestionIds, questionIds, checkIcon)
    checkIcon.setOnClickListener {
      // A draft counts as selected only when every one of its ids is present. A partly selected
      // draft is therefore completed by a tap, not cleared.
      if (this.selectedQuestionIds.containsAll(questionIds)) {
        this.selectedQuestionIds.removeAll(questionIds)
      } else {
        this.selectedQuestionIds.addAll(questionIds)
      }

      // The stored list is replaced with a copy of the whole set, so it mirrors the selections of
      // every row, not just this one.
      this.userBaseActivity.session.selectedCartQuestionIds.getAndRemove()
      this.userBaseActivity.session.selectedCartQuestionIds.set(ArrayList(this.selectedQuestionIds))
      updateCheckIcon(this.selectedQuestionIds, questionIds, checkIcon)
      EventBus.getDefault().post(CartChangedEvent())
      EventBus.getDefault().post(CartRefreshEvent())
    }
    addQuestionViews(layout, cartQuestion.questions, cartQuestion.questionDetails)
    // The suite text is styled with the first question's id.
    bindSuite(cartQuestion.paper, question, holder)

  }

  fun updateCheckIcon(arrayList: Set<Long>, questionId: List<Long>, imageView: ImageView) {
    if (arrayList.containsAll(questionId)) {
      imageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_add_confirmed))
    } else {
      imageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_add))
    }
  }

  /**
   * Any other event leaves the panel unchanged.
   */
  fun updatePlayState(audioControlPanelView: AudioControlPanelView, event: PlayerEvent) {
    if (event == PlayerEvent.PLAYING) {
      audioControlPanelView.showPlaying()
    } else if (event == PlayerEvent.PAUSED) {
      audioControlPanelView.showPaused()
    } else if (event == PlayerEvent.ENDED) {
      audioControlPanelView.resetView()
    }
  }

  fun bindSuite(suite: ContentBlock?, question: Question, holder: AudioPanelViewHolder) {
    val itemView = holder.itemView
    val audioView = itemView.findViewById<AudioControlPanelView>(R.id.audio)
    val suiteLayout = itemView.findViewById<LinearLayout>(R.id.suite_layout)
    suiteLayout.removeAllViews()

    if (suite != null) {
      showSuiteContent(suiteLayout, suite, question)
      // Without a media url the suite text still shows, but the audio panel is hidden.
      if (suite.mediaUrl != null) {
        bindAudioPlayer(audioView, suite, holder)
      } else {
        audioView.visibility = View.GONE
      }
    } else {
      suiteLayout.removeAllViews()
      suiteLayout.visibility = View.GONE
      audioView.visibility = View.GONE
    }
  }

  private fun bindAudioPlayer(audioControlPanelView: AudioControlPanelView, suite: ContentBlock, holder: AudioPanelViewHolder) {
    val session = TestableSession(mContext)
    session.language = schoolbook.subjectCode
    // A reused holder may still own a player from an earlier bind. Stopping it first keeps that
    // audio from running under this row.
    holder.player?.stop()
    val player = AudioPlayer()
    session.queue = player
    holder.player = player
    holder.audioControlPanelView = audioControlPanelView
    audioControlPanelView.visibility = View.VISIBLE
    updatePlayState(audioControlPanelView, player.state)
    // Progress is restored only for a playing or paused player. Any other state starts the bar
    // from zero.
    if (arrayListOf(PlayerEvent.PLAYING, PlayerEvent.PAUSED).contains(player.state)) {
      audioControlPanelView.updateProgress(player.position, suite.mediaDuration?.toDouble() ?: player.duration)
    } else {
      audioControlPanelView.resetProgress()
    }
    this.subscribePlayer(audioControlPanelView, player, suite)
    audioControlPanelView.bind(suite, session)
  }

  fun subscribePlayer(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: ContentBlock) {
    val mediaDuration = suite.mediaDuration
    // For example, a mediaDuration of 42.5 gives a 42.5-second bar and a rewind past 42.5. When it
    // is null, the player's duration sizes the bar and no rewind happens.
    val duration = suite.mediaDuration?.toDouble() ?: player.duration
    PlayerEvents.timeUpdate(player)
      .subscribe(AudioProgressListener(audioControlPanelView, duration, mediaDuration, player))

    // Errors are shown by the host context, which this cast requires to be an
    // AuthenticatedActivity.
    PlayerEvents.event(player)
      .subscribe(Consumer { state ->
        updatePlayState(audioControlPanelView, state)
      },  Consumer { error ->
        (mContext as AuthenticatedActivity).showError(error)
      })
  }

  fun releasePlayer(holder: AudioPanelViewHolder) {
    holder.player?.stop()
    holder.audioControlPanelView?.resetProgress()
  }

  /**
   * Stops audio when a row is recycled, so playback does not carry over into another draft's row.
   */
  override fun onViewRecycled(holder: AudioPanelViewHolder) {
    super.onViewRecycled(holder)
    this.releasePlayer(holder)
  }

  private fun showSuiteContent(layout: LinearLayout, suite: ContentBlock, question: Question) {
    layout.visibility = View.VISIBLE
    // Posting defers the work until the layout has been measured, so measuredWidth is the real
    // width used to wrap the text.
    layout.post(object: Runnable {
      override fun run() {
        val layoutWidth = layout.measuredWidth
        val textStyle = TextStyle(17f, layoutWidth, question.id, ContextCompat.getColor(mContext, R.color.testable_text_color))
        val contentCardView = ContentLinearLayout(mContext)
        contentCardView.addContent(suite.formattedContent, textStyle)
        layout.addView(contentCardView)
      }
    })
  }

  /**
   * Renders through a copy with number cleared, so the solution carries no question number and the
   * caller's props keep theirs.
   */
  internal fun addAnswerView(question: QuestionProps, layout: LinearLayout) {
    val answerView = LinearLayout(userBaseActivity)
    val answerSolutionLayout = ContentLayout(userBaseActivity, null)
    answerSolutionLayout.renderSolution(question.copy().apply { number = null })
    answerView.addView(answerSolutionLayout)
    layout.addView(answerView)
  }

  fun addQuestionViews(contentLayout: LinearLayout, questions: List<Question>, questionDetails: List<QuestionDetail>) {
    contentLayout.removeAllViews()
    // One runnable is posted per question, in list order, so rows are appended in that order after
    // measurement.
    questions.forEachIndexed { index, question ->
      contentLayout.post(QuestionRowRunnable(question, index, this, contentLayout, questionDetails, questions))
    }
  }
}
