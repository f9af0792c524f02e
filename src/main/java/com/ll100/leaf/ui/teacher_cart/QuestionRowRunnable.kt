/*
 * Renders one question of a cart draft into a row layout, running after the layout has been
 * measured. It draws the stem with the correct answers filled in, then the solution if there is
 * one. It then adds either option views or a read-only text area, depending on the question type.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.OptionsContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestableAnswerStore
import com.ll100.leaf.ui.common.testable.TestableInputView
import com.ll100.leaf.ui.common.testable.TestableSession

internal class QuestionRowRunnable(private val question: Question, private val index: Int, private val adapter: CartAddAdapter, private val layout: LinearLayout, private val questionDetails: List<QuestionDetail>, private val questions: List<Question>) : Runnable {
  override fun run() {
    val layoutWidth = layout.measuredWidth
    val childContentView = ContentLayout(adapter.adapterContext, null)
    childContentView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    val session = TestableSession(adapter.adapterContext)

    val answerStore = TestableAnswerStore()
    session.language = adapter.schoolbook.subjectCode
    // Every question must have a matching detail, otherwise this throws.
    val questionDetail = questionDetails.find { it.questionId == question.id }!!
    // Correct inputs are stored as answers, so the rendered views display the right answers.
    answerStore.indexAnswers(questionDetail.correctInputs.map { AnswerInput(it, true) })

    // A number is shown only when the draft has more than one question. For example, index 0 of 3
    // gets "1", while a lone question gets none. The content width is the measured width minus 20.
    val props = QuestionProps(17f, layoutWidth - 20, question, if (questions.size > 1) (index + 1).toString() else null, question.id, ContextCompat.getColor(adapter.adapterContext, R.color.testable_text_color), false, false)
    props.answered = true
    props.inputLocator = answerStore
    childContentView.renderContent(props)
    layout.addView(childContentView)
    childContentView.finish()
    if (question.formattedSolution != null) {
      adapter.addAnswerView(props, layout)
    }
    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
      val optionsView = OptionsContainerView(adapter.adapterContext)
      optionsView.renderOptions(props)
      layout.addView(optionsView)
    }
    if (question.type == QuestionType.textarea) {
      val inputView = TestableInputView(adapter.adapterContext, props)
      inputView.bindQuestion()
      // Stops the text area from taking focus, so the shown answer can't be edited.
      inputView.textArea.isFocusableInTouchMode = false
      layout.addView(inputView)
    }
  }
}
