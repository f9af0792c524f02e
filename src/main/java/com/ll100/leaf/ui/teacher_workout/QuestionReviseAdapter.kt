/*
 * Lists the answer inputs for one paper item. Each row hands display and editing to a
 * QuestionReviseEditView, passing the row's index, the shared question and test-paper context, and
 * the submit callback.
 */
package com.ll100.leaf.ui.teacher_workout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.TestPaperContext

class QuestionReviseAdapter(private val answerInputs: List<AnswerInput>, private val questionEntry: PaperItem, private val testPaperInfo: TestPaperContext, private val submitAction: (AnswerInput) -> Unit) :
  BaseQuickAdapter<AnswerInput, BaseViewHolder>(R.layout.question_revise_item, answerInputs) {
  override fun convert(holder: BaseViewHolder, answerInput: AnswerInput) {
    val currentView = holder.itemView
    // indexOf scans the list for the first equal element, so equal inputs get the same index.
    val answerInputIndex = answerInputs.indexOf(answerInput)
    currentView.findViewById<QuestionReviseEditView>(R.id.question_revise_item_subjective_layout).bind(answerInputIndex, questionEntry, answerInput, testPaperInfo, submitAction)

  }

}
