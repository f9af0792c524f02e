/*
 * Builds the answer area under a question: a correct-answer footer, an optional "答案详解" explanation
 * section and, in bindWithAnswers, a comment label placed first. One of the two bind methods must
 * run before the other methods, since they fill the lateinit source and props those methods read.
 * Each bind colors the container and left divider and sets the text width from the screen width.
 * It then passes groups of layouts to showViews, which clears contentLayout. If every group is
 * null it hides this whole view; otherwise it appends all layouts in group order.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.widget.CommentLabelView
import com.ll100.leaf.ui.common.widget.ContentSectionView
import com.ll100.leaf.utils.ScreenUtils
import kotterknife.bindView

class QuestionContentView(context: Context) : LinearLayout(context) {
  lateinit var paperContext: TestableSession
  lateinit var source: QuestionState
  lateinit var props: TextStyle

  val contentLayout: LinearLayout by bindView(R.id.question_content_layout)
  val container: LinearLayout by bindView(R.id.question_content_container)
  val leftDivider: View by bindView(R.id.left_divider)



  init {
    LayoutInflater.from(context).inflate(R.layout.content_common_layout, this)
  }

  fun bind(originProps: TextStyle, source: QuestionState): QuestionContentView {
    container.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_callout_background))
    leftDivider.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.question_footer_teacher))
    this.source = source
    // This writes the width onto the TextStyle the caller passed in, so the caller's object is
    // changed too. The explanation content is later rendered with this width.
    originProps.width = ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 95f)
    this.props = originProps 

    showViews(arrayListOf(collectViews()))

    return this
  }

  fun bindWithAnswers(originProps: TextStyle, source: QuestionState, answerSheet: AnswerSheet?, homeworkId: Long?, userBaseActivity: AuthenticatedActivity): QuestionContentView {
    container.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_callout_background))
    leftDivider.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.question_footer_teacher))

    this.source = source
    originProps.width = ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 95f)
    this.props = originProps 

    // Comment label group first, then the answer and explanation group. Either may be null, and
    // showViews drops null groups.
    showViews(arrayListOf(buildAnswerViews(answerSheet, homeworkId, userBaseActivity), collectViews()))

    return this
  }

  fun collectViews(): List<LinearLayout>? {
    val result = mutableListOf<LinearLayout>()

    // Without an answer there is nothing to show, and the null lets showViews hide the view. When
    // an answer exists, createCorrectAnswerView always returns a footer, so the list then holds
    // one or two layouts.
    source.answer ?: return null

    createCorrectAnswerView()?.let {
      result.add(it)
    }

    createExplanationView()?.let {
      result.add(it)
    }

    return if (result.isEmpty()) null else result
  }

  fun buildAnswerViews(answerSheet: AnswerSheet?, homeworkId: Long?, userBaseActivity: AuthenticatedActivity): List<LinearLayout>? {
    val list = mutableListOf<LinearLayout>()

    val comment = CommentLabelView(context)
    comment.bind(source, answerSheet, homeworkId, userBaseActivity)
    // CommentLabelView.bind decides its own visibility. A hidden label is left out, and an empty
    // list becomes null so it counts as no group.
    if (comment.visibility != View.GONE) {
      list.add(comment)
    }

    return if (list.isEmpty()) null else list
  }

  fun showViews(viewList: ArrayList<List<LinearLayout>?>) {
    val layouts = mutableListOf<LinearLayout>()

    contentLayout.removeAllViews()

    val views = viewList.filterNotNull()

    // For example, bind with no answer passes only a null group, so the whole view becomes GONE
    // rather than showing an empty callout.
    if (views.isEmpty()) {
      visibility = View.GONE
      return
    } else {
      visibility = View.VISIBLE
    }

    views.forEach { layouts.addAll(it) }

    layouts.forEach {
      contentLayout.addView(it)
    }
  }

  fun createCorrectAnswerView(): QuestionFooterView? {
    val qAnswer = source.answer ?: return null

    // Correct answers are listed only when there is at least one correct input and the question is
    // not of the repeat type; all other cases show "略". Example: inputs with displayAnswers
    // ["3","三"] and ["5"] give "3 或 三, 5". An input with null displayAnswers adds an empty entry,
    // e.g. "3, ".
    if (qAnswer.correctInputs != null && qAnswer.correctInputs!!.count() > 0 && source.question.type != QuestionType.repeat) {
      val correctAnswerTxt = qAnswer.correctInputs!!.map {
        it.displayAnswers?.joinToString(" 或 ") ?: arrayListOf<String>().joinToString(" 或 ")
      }.joinToString(", ")
      val questionFooterView = QuestionFooterView(context)
      questionFooterView.showCorrectAnswer(correctAnswerTxt)
      return questionFooterView
    } else {
      val questionFooterView = QuestionFooterView(context)
      questionFooterView.showCorrectAnswer("略")
      return questionFooterView
    }
  }

  fun createExplanationView(): ContentSectionView? {
    val qAnswer = source.answer

    // The return inside also leaves the function. An explanation that is null or has zero items
    // falls through to null, so no section is added.
    qAnswer?.formattedExplan?.also {
      if (it.count() > 0) {
        val contentView = FormattedContentView(context)
        contentView.renderContent(it, props)

        var cardSectionView = ContentSectionView(context)
        // Match-parent width makes the rendered content fill the section instead of wrapping to
        // its text.
        contentView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        cardSectionView.setSection("答案详解", contentView)

        return cardSectionView
      }
    }

    return null
  }
}
