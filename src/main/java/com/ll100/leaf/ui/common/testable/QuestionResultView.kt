/*
 * Builds a read-only result panel for one question from a QuestionState. bind colours the left
 * divider, stores the source and a width-adjusted style, then calls buildViews; the views that
 * come back replace the children of contentLayout. buildViews adds sections in this order:
 * attachments of the first input, the user's filled answers with a summed score, and the
 * correction matched by question id. For a speakable question, each answer section is replaced by
 * an audio section whose items are question, answer and ending media. source must be assigned
 * before buildViews or the audio helpers run, since they all read it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ItemRecord
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.ui.common.widget.AudioResultView
import com.ll100.leaf.ui.common.widget.ContentSectionView
import com.ll100.leaf.utils.ScreenUtils
import org.apache.commons.math3.fraction.BigFraction
import kotterknife.bindView

class QuestionResultView(context: Context) : LinearLayout(context) {
    /**
     * Set in bind with its width reduced to the screen width minus 95dp; this class does not read
     * it again.
     */
    lateinit var props: TextStyle

    /**
     * Reading this before bind has assigned it throws UninitializedPropertyAccessException.
     */
    lateinit var source: QuestionState

    // content container
    val contentLayout: LinearLayout by bindView(R.id.question_content_layout)
    val container: LinearLayout by bindView(R.id.question_content_container)
    val leftDivider: View by bindView(R.id.left_divider)

    init {
        // Inflating into this view makes the ids that the bindView delegates look up exist as
        // children of this view.
        LayoutInflater.from(context).inflate(R.layout.content_common_layout, this)
    }

    fun updateContentViews(viewList: ArrayList<List<LinearLayout>?>) {
        // Null lists are dropped before flattening, so [null, [a, b]] adds a then b. Clearing
        // first makes a second bind replace the old views instead of appending to them.
        val allViews = viewList.filterNotNull().flatten()
        contentLayout.removeAllViews()
        allViews.forEach { view ->
            contentLayout.addView(view)
        }
    }

    // region views
    fun buildViews(): List<LinearLayout>? {
        val buildViews = arrayListOf<LinearLayout>()

        val question = source.question
        val firstInput = source.inputs.firstOrNull()
        addAttachmentsView(firstInput, buildViews)
        addFillInAnswerView(question, source.inputs, buildViews)
        addCorrectionView(question, buildViews)

        return if (buildViews.isEmpty()) {
            null
        } else {
            buildViews
        }
    }

    private fun addAttachmentsView(input: AnswerInput?, buildViews: MutableList<LinearLayout>) {
        // Only the first input's attachments are shown. With no inputs, or no attachments, no
        // section is added.
        val attachments = input?.attachments ?: arrayListOf()
        if (attachments.isEmpty()) {
            return
        }
        val sectionView = ContentSectionView(context)
        sectionView.setSection("答案附件", AttachmentsView(context).apply {
            showAttachments(attachments)
        })
        buildViews.add(sectionView)
    }

    private fun addFillInAnswerView(question: Question, userInputs: List<AnswerInput>, buildViews: MutableList<LinearLayout>) {
        val fullScore = source.questionScore

        // Text checks run in order: a manual-check question with any pending input, then any
        // processing input, then the sum of all scores with null counted as zero. For example,
        // scores 1/2 and null give "0.5".
        val displayScore = if (question.manualCheck && userInputs.any { it.state == AnswerState.pending }) "该题尚未批改"
            else if (userInputs.any { it.state == AnswerState.processing }) "处理中"
            else {
                userInputs.map { it.score ?: BigFraction.ZERO }
                    .fold(BigFraction.ZERO) { total, score -> total.add(score) }
                    .toDouble().toString()
            }

        val sectionView = ContentSectionView(context)
        // For a speakable question, the audio section takes the place of the per-input rows, and
        // the method returns before building them.
        val aiAudios = fillInAudioViews("填写答案（得分 $displayScore 总分 $fullScore）", source.inputs)
        if (aiAudios != null) {
            buildViews.addAll(aiAudios)
            return
        }

        val questionFooterViews = userInputs.mapIndexed { index, userInput ->
            val content = userInput.answerText ?: "未填写"

            QuestionFooterView2(context).apply {
                setTitleAndMessage(
                    if (userInputs.size == 1) {
                        content
                    } else {
                        "${index + 1}. $content"
                    },
                    when (userInput.state) {
                        AnswerState.correct -> "回答正确"
                        AnswerState.wrong -> "回答错误"
                        AnswerState.graded -> "已批改"
                        AnswerState.processing -> "处理中"
                        else -> "尚未批改"
                    }
                )
            }
        }

        sectionView.contentLayout.removeAllViews()
        questionFooterViews.forEach {
            sectionView.contentLayout.addView(it)
        }

        sectionView.titleTextView.text = "填写答案（得分 $displayScore 总分 $fullScore）"

        buildViews.add(sectionView)
    }

    private fun addCorrectionView(question: Question, buildViews: MutableList<LinearLayout>) {
        val sectionView = ContentSectionView(context)

        val corrections = mutableListOf<View>()

        // With no response for this question id, no correction section is added at all.
        val matchAnswer = source.responses.find { it.questionId == question.id }
        if (matchAnswer == null) {
            return
        }

        // A response with no inputs shows a single "not yet corrected" footer instead of a
        // section.
        if (matchAnswer.answerInputs.isEmpty()) {
            val pendingView = QuestionFooterView(context)
            pendingView.showTitleAndMessage("订正答案", "尚未订正")
            buildViews.add(pendingView)
            return
        }

        val correctPercentage = matchAnswer.accuracy
        // The accuracy suffix appears only when accuracy is non-null and the score rule is score.
        // Otherwise text is empty and the title keeps its trailing space.
        val text = correctPercentage?.let {
            if (question.scoreRule == ScoreRule.score) {
                "（正确率：$correctPercentage%）"
            } else {
                ""
            }
        } ?: ""

        val aiAudios = fillInAudioViews("订正答案 $text", matchAnswer.answerInputs)
        if (aiAudios != null) {
            buildViews.addAll(aiAudios)
            return
        }

        matchAnswer.answerInputs.forEachIndexed { index, userInput ->
            val content = userInput.answerText ?: "未填写"

            QuestionFooterView2(context).apply {
                val state = userInput.state

                // Each branch sets the message colour and returns the state text. States other
                // than correct, wrong and graded use the pending colour.
                val stateText = when(state) {
                    AnswerState.correct -> {
                        messageTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
                        "订正通过"
                    }
                    AnswerState.wrong -> {
                        messageTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
                        "订正错误"
                    }
                    AnswerState.graded -> {
                        messageTextView.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
                        "已订正"
                    }
                    else -> {
                        messageTextView.setTextColor(ContextCompat.getColor(context, R.color.question_footer_pending))
                        "正在处理"
                    }
                }

                setTitleAndMessage(
                    if (matchAnswer.answerInputs.size == 1) {
                        content
                    } else {
                        "${index + 1}. $content"
                    },
                    stateText
                )
                // forEachIndexed discards the apply result, so each row is collected here to be
                // added to the section below.
                corrections.add(this)
            }
        }

        sectionView.contentLayout.removeAllViews()
        corrections.forEach {
            sectionView.contentLayout.addView(it)
        }

        sectionView.titleTextView.text = "订正答案 $text"

        buildViews.add(sectionView)
    }
    // endregion

    // region audios
    fun fillInAudioViews(title: String, answerInputs: List<AnswerInput>): List<LinearLayout>? {
        val question = source.question
        // null tells both callers to fall back to text rows.
        if (!question.isSpeakable) {
            return null
        }

        val audioResultView = AudioResultView(context).apply {
            // The context must be a BaseActivity, or this cast throws when the view is built.
            val actvity = context as BaseActivity
            items = collectAudioItems(answerInputs)
            onError = { error ->
                actvity.showError(error)
            }
            // The player comes from the shared source, so playback state lives outside this view.
            audioPlayer = source.progress
            setupControls()
        }

        val aiAudioSection = ContentSectionView(context).apply {
            setSection(title, audioResultView)
        }

        return mutableListOf<LinearLayout>(aiAudioSection)
    }

    fun collectAudioItems(answerInputs: List<AnswerInput>): List<ItemRecord> {
        val question = source.question
        val records = ArrayList<ItemRecord>()

        // question
        question.beginMediaUrl?.let {
            // The question's opening media gets number 1, each answer audio gets index + 2, and
            // the ending gets 99. An input without an audio URL is skipped but keeps its number,
            // so audio on inputs 0 and 2 yields 2 and 4.
            records.add(ItemRecord(1, 0.0, null, it))
        }

        // input
        answerInputs.forEachIndexed { index, input ->
            input.answerAudioUrl?.let {
                records.add(ItemRecord(index + 2, 0.0, null, it, false))
            }
        }

        // ending
        val endingUrl = question.finishMediaUrl
        val finishMediaDuration = question.finishMediaDuration
        // The ending is added only when both its URL and its duration are present; the duration is
        // passed as a Double.
        if (endingUrl != null && finishMediaDuration != null) {
            records.add(ItemRecord(99, 0.0, finishMediaDuration.toDouble(), endingUrl))
        }

        return records
    }
    // endregion

    fun bind(originProps: TextStyle, source: QuestionState): QuestionResultView {
        val list = source.inputs
        container.setBackgroundColor(ContextCompat.getColor(context, R.color.color_callout_background))

        // Conditions are tried in order. All correct, or none collected, gives the correct colour;
        // else any wrong, or any collected, gives the wrong colour; else pending. An empty list
        // matches the first check, so it shows the correct colour.
        val dividerResId = if (list.all { it.state == AnswerState.correct }) {
            R.color.question_stat_correct
        } else if (list.all { !it.collected }) {
            R.color.question_stat_correct
        } else if (list.any { it.state == AnswerState.wrong }) {
            R.color.question_stat_wrong
        } else if (list.any { it.collected }) {
            R.color.question_stat_wrong
        } else {
            R.color.question_footer_pending
        }
        this.leftDivider.setBackgroundColor(ContextCompat.getColor(context, dividerResId))

        // An enabled source always ends with the pending colour, overriding the choice above.
        if (source.enabled) {
            leftDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_pending))
        }

        // Assigned before buildViews, because every builder reads source.
        this.source = source

        // This mutates the caller's TextStyle object itself, not a copy.
        originProps.width = ScreenUtils.currentScreenWidthPx(context) - ScreenUtils.dp(context, 95f)
        this.props = originProps

        // Wrapped in a list because buildViews may return null, which updateContentViews filters
        // out.
        val viewList = arrayListOf(buildViews())
        updateContentViews(viewList)

        return this
    }
}
