/*
 * Renders grading for one subjective answer: labels, the full score, a score field and a comment
 * field that appears only for textarea questions. bind fills the labels, restores a saved score
 * and comment when one is given, and then attaches a ScoreTextWatcher. From then on, edits to the
 * score field pass the typed score and the answer input to the caller. Only scores go through the
 * callback; comment text is only shown.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.teacher_workout.TextWatcherAdapter
import java.math.BigDecimal
import kotterknife.bindView

class HomeworkCheckSubjectiveView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
	val commentEditText: EditText by bindView(R.id.homework_check_item_comment_text)
	val titleTextView: TextView by bindView(R.id.homework_check_item_title)
	val titleCommentTextView: TextView by bindView(R.id.homework_check_item_comment_title)
	val scoreTextView: TextView by bindView(R.id.homework_check_item_score)
	val scoreEditText: EditText by bindView(R.id.homework_check_item_edit_text)
	val commentLayout: FrameLayout by bindView(R.id.homework_check_comment_layout)

	/**
	 * The bound views resolve from this inflated layout, so it must be inflated before any of them
	 * is used.
	 */
	init {
		LayoutInflater.from(context).inflate(R.layout.homework_check_comment_layout, this)
	}

	fun bind(index: Int, questionEntry: PaperItem, answerInput: UserInput, savedAnswerInput: UserInput?, onScoreChanged: (BigDecimal, UserInput) -> Unit) {
		val question = questionEntry.question!!
		val score = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)
		titleTextView.text = "答案 ${index + 1} 得分"
		titleCommentTextView.text = "答案 ${index + 1} 评语"
		scoreTextView.text = "分值 $score"

		// For other question types the comment section is removed from the layout entirely, not
		// just hidden.
		if (question.type === QuestionType.textarea) {
			commentLayout.visibility = VISIBLE
		} else {
			commentLayout.visibility = GONE
		}

		// The saved values are restored before the watcher is attached, so restoring does not
		// report a score back through the callback.
		if (savedAnswerInput != null) {
			scoreEditText.setText(savedAnswerInput.score.toString())
			commentEditText.setText(savedAnswerInput.comment)
		}
		scoreEditText.addTextChangedListener(ScoreTextWatcher(onScoreChanged, answerInput))
		visibility = VISIBLE
	}

	// Reports the entered score whenever the field holds non-blank text
	class ScoreTextWatcher constructor(private val action: (BigDecimal, UserInput) -> Unit, private val answerInput: UserInput) : TextWatcherAdapter() {
		override fun afterTextChanged(editor: Editable) {
			val text = editor.toString()
			// Blank text is skipped, keeping the last reported score; text that is not a number
			// is skipped the same way.
			if (text.isNotBlank()) {
				// For example, "4.5" reports 4.5, while a lone "-" throws and returns without
				// reporting.
				val value = try { BigDecimal(text) } catch (e: NumberFormatException) { return }
				action(value, answerInput)
			}
		}
	}
}
