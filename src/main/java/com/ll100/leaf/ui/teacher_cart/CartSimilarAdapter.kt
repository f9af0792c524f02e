/*
 * Lists similar questions that can go into the teacher's cart. Each row is numbered by its
 * position and renders the question with its correct answers filled in. Tapping the row icon
 * either adds the question's id to the session's selected cart ids or swaps it in for
 * replacedQuestionId. The updated id list is stored back in the session, change and refresh events
 * are posted, and the activity closes.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.OptionsContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestableAnswerStore
import com.ll100.leaf.ui.common.testable.TestableInputView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.greenrobot.eventbus.EventBus

class CartSimilarAdapter(private val questionBoxes: List<QuestionInterpretation>, val activity: CartSimilarActivity, val replacedQuestionId: Long) : BaseQuickAdapter<QuestionInterpretation, BaseViewHolder>(R.layout.similar_recycle_item, questionBoxes) {
    override fun convert(holder: BaseViewHolder, questionBox: QuestionInterpretation) {
        val item = holder.itemView
        val question = questionBox.question
        // indexOf matches by equality, so the third box is numbered 第3题; equal boxes would share
        // the first one's number.
        val index = questionBoxes.indexOf(questionBox)

        var text = item.findViewById<TextView>(R.id.cart_amount_text)
        text.text = "第${index + 1}题"

        val layout = item.findViewById<LinearLayout>(R.id.content_layout)
        renderContent(layout, question, questionBox.interpretation.questionDetails)

        val icon = item.findViewById<ImageView>(R.id.errorbag_selected_icon)
        icon.setOnClickListener {
            AlertDialog.Builder(activity)
                    .setTitle("请选择操作")
                    .setItems(arrayOf("加入组题袋", "替换原题")) { _, i ->
                        var selectedQuestionIds = activity.session.selectedCartQuestionIds.get() ?: arrayListOf()

                        // Choice 0 only appends. The replace choice drops replacedQuestionId
                        // first; if that id isn't in the list, the new id is still added.
                        if (i == 0) {
                            selectedQuestionIds.add(question.id)
                        } else {
                            selectedQuestionIds.remove(replacedQuestionId)
                            selectedQuestionIds.add(question.id)
                        }

                        // The stored value is removed, then set again with the edited list.
                        activity.session.selectedCartQuestionIds.getAndRemove()
                        activity.session.selectedCartQuestionIds.set(selectedQuestionIds)
                        EventBus.getDefault().post(CartChangedEvent())
                        EventBus.getDefault().post(CartRefreshEvent())
                        activity.finish()
                    }
                    .show()
        }
    }

    fun renderContent(contentLayout: LinearLayout, question: Question, questionDetails: List<QuestionDetail>) {
        // Rows are recycled, so old content is cleared before new views are added.
        contentLayout.removeAllViews()

        // Posting defers rendering until the layout has been measured, so measuredWidth gives a
        // real content width.
        contentLayout.post {
            val contentWidth = contentLayout.measuredWidth
            // Throws if no detail matches the question's id.
            val questionDetail = questionDetails.find { it.questionId == question.id }!!
            val correctInputs = questionDetail.correctInputs

            val contentView = ContentLayout(mContext, null)
            contentView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val answerStore = TestableAnswerStore()
            // Each correct input is wrapped with the flag true and indexed; setting
            // props.inputLocator to this store lets the rendered question show those answers.
            answerStore.indexAnswers(correctInputs.map { AnswerInput(it, true) })

            val props = QuestionProps(17.0f, contentWidth, question, null, question.id, ContextCompat.getColor(mContext, R.color.testable_text_color), false, false)
            props.answered = true
            props.inputLocator = answerStore

            contentView.renderContent(props)

            contentLayout.addView(contentView)
            contentView.finish()

            // Select and boolean questions also get their option list, textarea questions get an
            // input view, and other types get the content alone.
            if (question.type === QuestionType.select || question.type === QuestionType.boolean_) {
                val optionsView = OptionsContainerView(mContext)
                optionsView.renderOptions(props)

                contentLayout.addView(optionsView)
            }

            if (question.type === QuestionType.textarea) {
                val inputView = TestableInputView(mContext, props)
                inputView.bindQuestion()
                // Touch can't focus the text area, so the shown answer can't be edited.
                inputView.textArea.setFocusableInTouchMode(false)
                contentLayout.addView(inputView)
            }
        }
    }
}
