/*
 * Binds each cart question interpretation to one list row: a numbered label, the question body
 * with its correct answers and any solution, an optional suite passage with an audio panel, an
 * expand toggle and a more menu. convert drives each row by calling renderQuestionContent and
 * bindAudioSuite, which may go on to setupAudioPlayer and bindPlayerEvents, and then attaches an
 * ExpandLayoutListener once the row is laid out. expandedPosition is shared across rows, so at
 * most one row is expanded at a time. removeQuestionBox changes both questionBoxes and the
 * session's selected cart question ids. Each holder keeps one AudioPlayer, which is stopped when
 * the row is rebound or recycled.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.ContentLinearLayout
import com.ll100.leaf.ui.common.testable.OptionsContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestableAnswerStore
import com.ll100.leaf.ui.common.testable.TestableInputView
import com.ll100.leaf.ui.common.testable.TestableSession
import com.ll100.leaf.ui.common.testable.TextStyle
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor

class CartQuestionBoxAdapter(
    val questionBoxes: MutableList<QuestionInterpretation>,
    val activity: CartQuestionListActivity,
    val schoolbook: Schoolbook?
) : BaseQuickAdapter<QuestionInterpretation, AudioPanelItemHolder>(R.layout.cart_question_box_item, questionBoxes) {

    /**
     * Adapter position of the single expanded row, or -1 when no row is expanded; each bind
     * compares its own position against it.
     */
    var expandedPosition: Int = -1

    // Stops and rewinds playback once the progress passes the suite's media duration.
    private class PlayProgressConsumer(
        private val view: AudioControlPanelView,
        private val duration: Double,
        private val mediaDuration: Float?,
        private val player: AudioPlayer
    ) : Consumer<Double> {
        override fun accept(t: Double) {
            view.updateProgress(t, duration)

            if (mediaDuration != null) {
                // For example, with mediaDuration 30 and a tick at 30.2, playback pauses, rewinds
                // to 0 and the bar shows 0; a null mediaDuration means playback is never cut here.
                if (t > mediaDuration) {
                    player.pause()
                    player.seekToSeconds(0.0)
                    view.updateProgress(0.0, duration)
                }
            }
        }
    }

    /**
     * Matches on question id, not box id, so using it with removeAll drops every box that carries
     * the same question.
     */
    private class SameQuestionFilter(private val questionBox: QuestionInterpretation): (QuestionInterpretation) -> Boolean {
        override fun invoke(obj: QuestionInterpretation): Boolean {
            return obj.question.id == questionBox.question.id
        }
    }

    /**
     * Keeps the box and the adapter position that were current when the menu was bound; these are
     * not updated if the rows shift later.
     */
    inner class MoreMenuListener(
        private val questionBox: QuestionInterpretation,
        private val position: Int
    ): PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            // Opens the similar-question screen for a result, passing the tapped box, the
            // schoolbook and every other box; the activity receives the result under
            // CartSimilarActivity.requestCode.
            if (item!!.getItemId() == R.id.similar) {
                activity.startActivityForResult(
                    activity.intentFor<CartSimilarActivity>(
                        "questionBox" to questionBox,
                        "schoolbook" to schoolbook,
                        "otherQuestionBoxes" to questionBoxes.filter {
                            // Compares box ids against the tapped box's id; the filtered list is
                            // passed as the other cart boxes for the similar-question screen.
                            it.id != questionBox.id
                        }
                    ),
                    CartSimilarActivity.requestCode
                )
            }

            // Removal waits for confirmation in a dialog that cannot be cancelled by tapping
            // outside it; only the positive button removes the box, and the negative button just
            // dismisses. The method returns true for every item, so every click counts as handled.
            if (item!!.getItemId() == R.id.remove) {
                val builder = AlertDialog.Builder(activity)
                builder
                    .setCancelable(false)
                    .setMessage("是否将该题移出组题袋")
                    .setPositiveButton("确定", RemoveConfirmListener())
                    .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                builder.show()
            }

            return true
        }

        /**
         * Reads questionBox and position from the enclosing menu listener, so it removes the box
         * the menu was opened for.
         */
        inner class RemoveConfirmListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                removeQuestionBox(questionBox, position)
            }
        }
    }


    /**
     * Stops any player the holder already owns before creating a new one, so a rebound row drives
     * only one player. The new player is stored on both the session and the holder, so
     * releasePlayer can reach it. The schoolbook and its subject code must be non-null here.
     */
    private fun setupAudioPlayer(view: AudioControlPanelView, suite: ContentBlock, holder: AudioPanelItemHolder) {
        val context = TestableSession(mContext)
        holder.player?.stop()
        val queue = AudioPlayer()
        context.queue = queue
        holder.player = queue
        holder.audioControlPanelView = view
        view.visibility = View.VISIBLE
        context.language = schoolbook?.subjectCode!!

        updatePlayerState(view, queue.state)

        // Progress is restored only for PLAYING or PAUSED, and the total length comes from the
        // suite's mediaDuration before the player's own duration; any other state resets the bar.
        if (arrayListOf(PlayerEvent.PLAYING, PlayerEvent.PAUSED).contains(queue.state)) {
            val elapsedSeconds = queue.position
            view.updateProgress(elapsedSeconds, suite.mediaDuration?.toDouble() ?: queue.duration)
        } else {
            view.resetProgress()
        }

        // Event subscriptions are made before view.bind, which hands the panel the suite together
        // with the session that holds the player.
        bindPlayerEvents(view, queue, suite)

        view.bind(suite, context)
    }

    /**
     * Row position comes from the holder, so the label counts from 1: position 0 is shown as
     * question 1.
     */
    override fun convert(holder: AudioPanelItemHolder, item: QuestionInterpretation) {
        val question = item.question
        val suite = item.suite

        val index = holder.itemView.findViewById<TextView>(R.id.cart_question_box_index)
        val position = getViewHolderPosition(holder)
        index.text = "第" + (position + 1) + "题"

        val content = holder.itemView.findViewById(R.id.content_layout) as LinearLayout
        renderQuestionContent(content, question, item.interpretation.questionDetails)

        val more = holder.itemView.findViewById(R.id.more_event) as ImageView
        more.setOnClickListener {view -> showMoreMenu(view, item, position) }

        bindAudioSuite(suite, question, holder)

        // The expanded state is captured once per bind; both the click handler and the layout
        // listener use this snapshot, and the next notifyItemChanged refreshes it.
        val expanded: Boolean = position == expandedPosition
        val expandLayout = holder.itemView.findViewById(R.id.expand_layout) as LinearLayout
        val expandText = holder.itemView.findViewById(R.id.expand_text) as TextView
        val expandArrow = holder.itemView.findViewById(R.id.expand_image) as ImageView
        val container = holder.itemView.findViewById(R.id.container) as LinearLayout

        // Tapping an expanded row sets -1 and refreshes only that row. If row 2 is expanded and
        // row 5 is tapped, expandedPosition becomes 5, and rows 2 and 5 are both refreshed, so row
        // 2 collapses.
        expandLayout.setOnClickListener {
            val previousPosition = expandedPosition
            expandedPosition = if (expanded) -1 else position
            if (previousPosition != -1 && previousPosition != position) {
                notifyItemChanged(previousPosition)
            }
            notifyItemChanged(position)
        }

        // Registered in a posted task so that the listener first runs after the row's next layout
        // pass and can read the container's real height.
        holder.itemView.post {
            holder.itemView.viewTreeObserver
                .addOnGlobalLayoutListener(
                    ExpandLayoutListener(this, container, expandLayout, expanded, expandText, expandArrow)
                )
        }
    }

    /**
     * Stops audio and clears progress when a row leaves the screen, so a scrolled-away row does
     * not keep playing.
     */
    override fun onViewRecycled(holder: AudioPanelItemHolder) {
        super.onViewRecycled(holder)

        releasePlayer(holder)
    }

    /**
     * Only three events change the panel; any other event leaves it as it was.
     */
    fun updatePlayerState(audioControlPanelView: AudioControlPanelView, event: PlayerEvent) {
        if (event == PlayerEvent.PLAYING) {
            audioControlPanelView.showPlaying()
        } else if (event == PlayerEvent.PAUSED) {
            audioControlPanelView.showPaused()
        } else if (event == PlayerEvent.ENDED) {
            audioControlPanelView.resetView()
        }
    }

    /**
     * Makes two subscriptions: time ticks go to PlayProgressConsumer, and state events go to
     * updatePlayerState, with any stream error reported through the activity.
     */
    fun bindPlayerEvents(view: AudioControlPanelView, queue: AudioPlayer, suite: ContentBlock) {
        val mediaDuration = suite.mediaDuration
        val duration = suite.mediaDuration?.toDouble() ?: queue.duration

        val playerEvents = PlayerEvents
        playerEvents.timeUpdate(queue).subscribe(
            PlayProgressConsumer(view, duration, mediaDuration, queue))

        playerEvents
            .event(queue)
            .subscribe(Consumer { updatePlayerState(view, it) }, Consumer { e -> activity.showError(e) })
    }

    /**
     * Handles three cases: with no suite, the layout is cleared and the panel hidden; with a suite
     * but no mediaUrl, the content is rendered and the panel hidden; otherwise a player is also
     * set up.
     */
    fun bindAudioSuite(suite: ContentBlock?, question: Question, holder: AudioPanelItemHolder) {
        val audioControlPanelView = holder.itemView.findViewById(R.id.audio) as AudioControlPanelView
        val suiteLayout = holder.itemView.findViewById(R.id.suite_layout) as LinearLayout

        if (suite != null) {
            renderSuiteContent(suiteLayout, suite, question)
            if (suite.mediaUrl != null) {
                setupAudioPlayer(audioControlPanelView, suite, holder)
            } else {
                audioControlPanelView.visibility = View.GONE
            }
        } else {
            suiteLayout.removeAllViews()
            audioControlPanelView.visibility = View.GONE
        }
    }

    /**
     * Either holder field may be null, for example on a row that never had media, and each one is
     * checked separately.
     */
    fun releasePlayer(holder: AudioPanelItemHolder) {
        val player = holder.player
        if (player != null) {
            player.stop()
        }
        val ui = holder.audioControlPanelView
        if (ui != null) {
            ui.resetProgress()
        }
    }

    /**
     * Menu choices are handled by MoreMenuListener, which receives the box and the position
     * captured when the row was bound.
     */
    fun showMoreMenu(view: View, questionBox: QuestionInterpretation, position: Int) {
        val popup = PopupMenu(mContext, view)

        val inflater = popup.menuInflater
        inflater.inflate(R.menu.errorbag_more_event, popup.menu)

        popup.show()
        popup.setOnMenuItemClickListener(MoreMenuListener(questionBox, position))
    }

    /**
     * Clears old content at once, then builds the new view in a posted task so that measuredWidth
     * is the laid-out width used for text wrapping at size 17.
     */
    private fun renderSuiteContent(suiteLayout: LinearLayout, suite: ContentBlock, question: Question) {
        suiteLayout.removeAllViews()

        suiteLayout.post {
            val measuredWidth = suiteLayout.measuredWidth
            val context = mContext
            val textStyle = TextStyle(17.0F, measuredWidth, question.id, ContextCompat.getColor(activity, R.color.testable_text_color))
            val suiteView = ContentLinearLayout(context)
            suiteView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            suiteView.addContent(suite.formattedContent, textStyle)
            suiteLayout.addView(suiteView)
        }
    }

    /**
     * Renders the solution from a copy of the props, not from the props object itself, inside its
     * own wrapper layout.
     */
    private fun appendSolution(n: QuestionProps, layout: LinearLayout) {
        val layoutWrapper = LinearLayout(activity)
        val contentLayout = ContentLayout(activity, null)
        contentLayout.renderSolution(n.copy())
        layoutWrapper.addView(contentLayout)
        layout.addView(layoutWrapper)
    }

    /**
     * Builds the row in a posted task so that the measured width is known. details must contain an
     * entry for this question's id, or the lookup fails with an exception. Views are appended in a
     * fixed order: the question body, then any solution, then options for select or boolean
     * questions, or a read-only input for textarea questions.
     */
    fun renderQuestionContent(content: LinearLayout, question: Question, details: List<QuestionDetail>) {
        content.removeAllViews()

        content.post {
            val measuredWidth = content.measuredWidth
            val contentLayout = ContentLayout(mContext, null)
            contentLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val session = TestableSession(mContext)
            val questionStore = TestableAnswerStore()
            session.language = schoolbook?.subjectCode!!
            val correctInputs = details.find { it.questionId == question.id }!!.correctInputs
            questionStore.indexAnswers(correctInputs.map { AnswerInput(it, checked = true) })

            val m = QuestionProps(
                17.0F,
                measuredWidth,
                question,
                null,
                question.id,
                ContextCompat.getColor(mContext, R.color.testable_text_color),
                false,
                false
            )
            m.answered = true
            contentLayout.renderContent(m)

            content.addView(contentLayout)
            // finish is called only after the layout has been added to content.
            contentLayout.finish()

            if (question.formattedSolution != null) {
                appendSolution(m, content)
            }

            if (question.type == QuestionType.select || question.type == QuestionType.boolean_) {
                val container = OptionsContainerView(mContext)
                container.renderOptions(m)

                content.addView(container)
            }

            if (question.type == QuestionType.textarea) {
                val inputView = TestableInputView(mContext, m)
                inputView.bindQuestion()
                // Turning off focus on touch keeps the keyboard from opening, so the answer cannot
                // be edited from the cart.
                inputView.textArea.setFocusableInTouchMode(false)
                content.addView(inputView)
            }
        }
    }

    /**
     * Rewrites the session's id list by clearing the stored value and setting the edited list
     * back; a stored list must already exist. Every box with this question is then dropped and the
     * count label updated: 5 boxes become 4 after one removal. A CartChangedEvent is posted last.
     */
    fun removeQuestionBox(questionBox: QuestionInterpretation, position: Int) {
        val activity = this.activity
        val question = questionBox.question
        val product_ids = activity.session.selectedCartQuestionIds.get()!!
        product_ids.remove(question.id)
        activity.session.selectedCartQuestionIds.getAndRemove()
        activity.session.selectedCartQuestionIds.set(product_ids)
        questionBoxes.removeAll(SameQuestionFilter(questionBox))
        notifyItemRemoved(position)
        notifyDataSetChanged()
        activity.amountTextView.setText("共" + questionBoxes.size + "题")
        EventBus.getDefault().post(CartChangedEvent())
    }
}
