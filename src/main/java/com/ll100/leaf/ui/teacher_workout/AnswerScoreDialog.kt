/*
 * An AlertDialog builder that lets a grader mark one answer as fully correct or wrong and add a
 * comment, using views taken from a layout the caller supplies. The constructor looks up the two
 * toggle buttons, the comment field and four icons. bind then preselects a toggle from the
 * answer's stored score, wires both buttons to updateSelection and registers the positive button.
 * That button must be registered before the builder creates the dialog. updateSelection keeps
 * questionState, the buttons' selected flags and their icons in step. On confirm, questionState
 * decides whether the full score or zero is sent to the callback in a new AnswerInput.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import org.apache.commons.math3.fraction.BigFraction

class AnswerScoreDialog : AlertDialog.Builder {
  private val layout: View
  private var correctButton: Button
  private var wrongButton: Button
  val commentEditText: EditText
  private val wrongUncheckedImage: Drawable
  private val correctCheckedImage: Drawable
  private val wrongCheckedImage: Drawable
  private val correctUncheckedImage: Drawable
  /**
   * True while "correct" is selected. Only updateSelection changes it, and the positive button
   * reads it when the dialog is confirmed.
   */
  var questionState: Boolean = false
    private set


  /**
   * The drawables are force-unwrapped, so a null from getDrawable throws here instead of failing
   * later.
   */
  constructor(context: Context, layout: View) : super(context) {
    this.layout = layout
    this.correctButton = layout.findViewById(R.id.question_revise_subjective_dialog_correct) as Button
    this.wrongButton = layout.findViewById(R.id.question_revise_subjective_dialog_wrong) as Button
    this.commentEditText = layout.findViewById(R.id.question_revise_comment_edit_text) as EditText
    this.wrongUncheckedImage = ContextCompat.getDrawable(context, R.drawable.ic_wrong_uncheck)!!
    this.correctCheckedImage = ContextCompat.getDrawable(context, R.drawable.ic_right)!!
    this.wrongCheckedImage = ContextCompat.getDrawable(context, R.drawable.ic_wrong)!!
    this.correctUncheckedImage = ContextCompat.getDrawable(context, R.drawable.ic_right_uncheck)!!
  }

  /**
   * After each call exactly one button is selected, and it shows the checked icon while the other
   * shows the unchecked one.
   */
  private fun updateSelection(selected: Boolean) {
    if (selected == true) {
      this.questionState = true
      this.correctButton.setSelected(true)
      this.wrongButton.setSelected(false)
      this.setButtonImages(this.correctCheckedImage, this.wrongUncheckedImage)
    } else {
      this.questionState = false
      this.wrongButton.setSelected(true)
      this.correctButton.setSelected(false)
      this.setButtonImages(this.correctUncheckedImage, this.wrongCheckedImage)
    }
  }

  /**
   * Returns a fresh object instead of changing the passed one. Only id, score and comment are set;
   * every other field keeps AnswerInput's defaults.
   */
  fun buildAnswerInput(answerInput: AnswerInput, score: BigFraction, comment: String): AnswerInput {
    val asItemOutput = AnswerInput()
    asItemOutput.id = answerInput.id
    asItemOutput.score = score
    asItemOutput.comment = comment
    return asItemOutput
  }


  fun bind(answerInput: AnswerInput, inputScore: BigFraction, submitAction: (AnswerInput) -> Unit) {
    // compareTo compares fraction values, so a stored 2/2 counts as equal to a full score of 1.
    // Any partial score, such as 1/2 out of 1, preselects "wrong". A null stored score throws
    // here.
    this.updateSelection(answerInput.score!!.compareTo(inputScore) == 0)
    // The earlier comment is filled in, so confirming without typing keeps it.
    answerInput.comment?.let { this.commentEditText.setText(it) }

    this.correctButton.setOnClickListener() {
      this.updateSelection(true)
    }

    this.wrongButton.setOnClickListener() {
      this.updateSelection(false)
    }

    // The local inputScore shadows the parameter. With a full score of 5 and "wrong" selected, 0
    // is submitted.
    this.setPositiveButton("确定") { dialog, _ ->
      val inputScore = if (this.questionState == true) {
        inputScore
      } else {
        BigFraction.ZERO
      }
      val reviseScore = this.buildAnswerInput(answerInput, inputScore, commentEditText.text.toString())
      submitAction(reviseScore)
    }
  }

  /**
   * setCompoundDrawables uses each drawable's bounds, so they are set to its minimum size first.
   * Both icons go on the left side of their buttons.
   */
  fun setButtonImages(correctImage: Drawable, wrongImage: Drawable) {
    wrongImage.setBounds(0, 0, wrongImage.minimumWidth, wrongImage.minimumHeight)
    correctImage.setBounds(0, 0, correctImage.minimumWidth, correctImage.minimumHeight)
    this.wrongButton.setCompoundDrawables(wrongImage, null, null, null)
    this.correctButton.setCompoundDrawables(correctImage, null, null, null)
  }
}
