/*
 * Renders the grading row for one objective answer: a title, the answer's full score, and a
 * correct and a wrong button whose icons show the current choice. bind fills the row and resets
 * both icons to unchecked. Tapping correct reports the full score and tapping wrong reports zero,
 * each through the caller's callback together with the answer input. The child views come from the
 * layout inflated in init, and the four icons are loaded once per view and reused across binds.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.UserInput
import java.math.BigDecimal
import kotterknife.bindView

class HomeworkCheckObjectiveView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
	val correctTextView: TextView by bindView(R.id.homework_check_item_correct)
	val wrongTextView: TextView by bindView(R.id.homework_check_item_wrong)
	val titleTextView: TextView by bindView(R.id.homework_check_item_title)
	val scoreTextView: TextView by bindView(R.id.homework_check_item_score)

	/**
	 * The !! throws during construction if a drawable cannot be loaded.
	 */
	val wrongUnCheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_wrong_uncheck)!!
	val correctCheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_right)!!
	val wrongCheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_wrong)!!
	val correctUnCheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_right_uncheck)!!

	init {
		LayoutInflater.from(context).inflate(R.layout.homework_check_state_layout, this)
	}

	/**
	 * Bounds must be set first, because setCompoundDrawables draws with the drawable's existing
	 * bounds and an unbounded drawable would not show.
	 */
	fun showResultImages(correctImage: Drawable, wrongImage: Drawable) {
		wrongImage.setBounds(0, 0, wrongImage.minimumWidth, wrongImage.minimumHeight)
		correctImage.setBounds(0, 0, correctImage.minimumWidth, correctImage.minimumHeight)
		wrongTextView.setCompoundDrawables(wrongImage, null, null, null)
		correctTextView.setCompoundDrawables(correctImage, null, null, null)
	}

	/**
	 * Both !! throw if the item has no question or no score. The row's value is the part of the
	 * item score that inputScore assigns to this input.
	 */
	fun bind(index: Int, questionEntry: PaperItem, answerInput: UserInput, savedAnswerInput: UserInput?, onScoreChanged: (BigDecimal, UserInput) -> Unit) {
		val question = questionEntry.question!!
		val score = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)
		// index is zero-based, so the first answer is labelled 1.
		titleTextView.text = "答案 ${index + 1} 得分"
		scoreTextView.text = "分值 $score"
		// Resets the icons so a rebound row never shows an earlier choice.
		showResultImages(correctUnCheckImage, wrongUnCheckImage)
		correctTextView.setOnClickListener {
			applyCheckState(true)
			onScoreChanged(score, answerInput)
		}
		wrongTextView.setOnClickListener {
			applyCheckState(false)
			onScoreChanged(BigDecimal.ZERO, answerInput)
		}
		visibility = VISIBLE
	}

	/**
	 * The icon pairs are exclusive: choosing correct marks wrong as unchecked and the reverse.
	 */
	private fun applyCheckState(isChecked: Boolean) {
		if (isChecked) {
			showResultImages(correctCheckImage, wrongUnCheckImage)
		} else {
			showResultImages(correctUnCheckImage, wrongCheckImage)
		}
	}
}
