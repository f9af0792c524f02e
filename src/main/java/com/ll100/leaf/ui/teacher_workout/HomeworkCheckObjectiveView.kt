/*
 * Shows one objective answer input for grading with a correct and a wrong button. init inflates
 * the layout into this view and loads the four check icons once. bind fills the texts and wires
 * the buttons: a correct tap reports the input's full score and a wrong tap reports zero through
 * the callback, while applyCompoundDrawables swaps the icons so that the tapped button shows as
 * checked.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.utils.DateFormatUtils

import androidx.core.content.ContextCompat

import org.apache.commons.math3.fraction.BigFraction

import kotterknife.bindView

class HomeworkCheckObjectiveView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    /**
     * Views are looked up lazily on first access, so they resolve only after init has inflated the
     * layout into this view.
     */
    val correctTextView: TextView by bindView(R.id.homework_check_item_correct)
    val wrongTextView: TextView by bindView(R.id.homework_check_item_wrong)
    val titleTextView: TextView by bindView(R.id.homework_check_item_title)
    val scoreTextView: TextView by bindView(R.id.homework_check_item_score)
    val commentEditText: EditText by bindView(R.id.homework_check_item_comment_text)
    val titleCommentTextView: TextView by bindView(
        R.id.homework_check_item_comment_title
    )

    val wrongUnCheckImage: Drawable
    val correctCheckImage: Drawable
    val wrongCheckImage: Drawable
    val correctUnCheckImage: Drawable

    init {
        wrongUnCheckImage = ContextCompat.getDrawable(context, R.drawable.ic_wrong_uncheck)!!
        correctCheckImage = ContextCompat.getDrawable(context, R.drawable.ic_right)!!
        wrongCheckImage = ContextCompat.getDrawable(context, R.drawable.ic_wrong)!!
        correctUnCheckImage = ContextCompat.getDrawable(context, R.drawable.ic_right_uncheck)!!
        LayoutInflater.from(context).inflate(R.layout.homework_check_state_layout, this)
    }

    private fun updateCheckImages(
        answerAnalyzeCorrect: Boolean
    ) {
        if (answerAnalyzeCorrect) {
            applyCompoundDrawables(correctCheckImage, wrongUnCheckImage)
        } else {
            applyCompoundDrawables(correctUnCheckImage, wrongCheckImage)
        }
    }

    fun bind(
        position: Int,
        questionEntry: PaperItem,
        answerInput: AnswerInput,
        questionRepo: ItemIdQuery,
        onScoreChanged: (score: BigFraction, input: AnswerInput) -> Unit
    ) {
        // The question is looked up by id and given this input's id and the paper item's score to
        // get the input's possible score; questionId, questionScore and the lookup result must all
        // be non-null or bind throws.
        val questionOne = questionRepo.index.findLast(questionEntry.questionId!!)!!
        val score = questionOne.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)

        // Position is zero-based, so position 0 is shown as answer 1.
        titleTextView.text = "答案 ${position + 1} 得分"
        titleCommentTextView.text = "答案 ${position + 1} 评语"
        scoreTextView.text = "分值 " + DateFormatUtils.formatScore(score)

        // Both icons start unchecked on every bind, so a reused view shows no earlier choice until
        // one is tapped; setting the listeners again replaces those of the earlier bind.
        applyCompoundDrawables(correctUnCheckImage, wrongUnCheckImage)
        correctTextView.setOnClickListener {
            updateCheckImages(true)
            onScoreChanged(score, answerInput)
        }
        wrongTextView.setOnClickListener {
            updateCheckImages(false)
            onScoreChanged(BigFraction.ZERO, answerInput)
        }
        visibility = VISIBLE
    }

    fun applyCompoundDrawables(
        correctImage: Drawable,
        wrongImage: Drawable
    ) {
        // Drawables given to setCompoundDrawables need bounds, so each icon is sized to its
        // minimum width and height before it is placed left of its text.
        wrongImage.setBounds(0, 0, wrongImage.getMinimumWidth(), wrongImage.getMinimumHeight())
        correctImage.setBounds(0, 0, correctImage.getMinimumWidth(), correctImage.getMinimumHeight())
        wrongTextView.setCompoundDrawables(wrongImage, null, null, null)
        correctTextView.setCompoundDrawables(correctImage, null, null, null)
    }
}
