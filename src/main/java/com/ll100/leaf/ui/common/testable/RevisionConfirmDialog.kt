/*
 * Shows the outcome of a revision attempt in a non-cancelable dialog with at most two visible
 * buttons. Callers choose the buttons with setPrimaryAction and setResult, which store the
 * handlers that onCreate's listeners run after dismissing. showRevisionResults fills the message
 * with one line per revised question. The view getters look views up on every access, so these
 * methods need the layout that onCreate sets.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.ReviewStatus
import com.ll100.leaf.model.ScoreRule
import java.math.BigDecimal
import java.util.NoSuchElementException

class RevisionConfirmDialog(activity: AuthenticatedActivity): AlertDialog(activity) {
    val titileTextView: TextView
        get() = findViewById(R.id.revision_dialog_title)

    val okayButton: Button
        get() = findViewById(R.id.revision_dialog_next_button)

    val completeButton: Button
        get() = findViewById(R.id.revision_dialog_complete_button)

    val cancelButton: Button
        get() = findViewById(R.id.revision_dialog_finish_button)
    val primaryMessage: TextView
        get() = findViewById(R.id.revision_dialog_primary_message)

    /**
     * These are set only through setPrimaryAction and setResult. When one is null, its button only
     * dismisses.
     */
    var primaryAction: (() -> Unit)? = null
        private set
    var secondaryAction: (() -> Unit)? = null
        private set
    private val resultBuilder = StringBuilder()

    fun setPrimaryAction(label: String, action: () -> Unit) {
        cancelButton.text = label
        primaryAction = action

        cancelButton.visibility = View.VISIBLE
        okayButton.visibility = View.GONE
        completeButton.visibility = View.GONE
    }

    /**
     * Call this after setPrimaryAction to get two buttons: with a primary action set, the primary
     * and complete buttons show; without one, only the okay button shows. Both result buttons
     * share the label and secondaryAction.
     */
    fun setResult(label: String, status: ResultStatus, action: () -> Unit) {
        okayButton.text = label
        completeButton.text = label
        secondaryAction = action

        if (primaryAction == null) {
            cancelButton.visibility = View.GONE
            okayButton.visibility = View.VISIBLE
            completeButton.visibility = View.GONE
        } else {
            cancelButton.visibility = View.VISIBLE
            okayButton.visibility = View.GONE
            completeButton.visibility = View.VISIBLE
        }

        // Any status other than complete or succeed gets the failure title.
        if (status == ResultStatus.complete) {
            titileTextView.text = "订正完成"
        } else if (status == ResultStatus.succeed) {
            titileTextView.text = "订正正确"
        } else {
            titileTextView.text = "订正失败"
        }
    }

    fun showRevisionResults(revisionItems: List<AnswerRecord3>, paperContext: TestableSession) {
        // Each questionId is looked up as the last matching question. A missing question gives
        // null, and the !! below then throws.
        val revisedQuestions = revisionItems.map {
            paperContext.questionRepo.index.findLast(it.questionId) as Question?
        }

        // Every revised question must have a matching revision item
        outer@ for (revisedQuestion in revisedQuestions) {
            for (answerResult in revisionItems) {
                if (answerResult.questionId == revisedQuestion!!.id) {
                    // A paper entry must exist for the question's id. A null questionNo prints as
                    // empty text.
                    val entry = paperContext.entryRepo.id.findLast(revisedQuestion.id)!! as PaperItem
                    val number = entry.questionNo ?: ""
                    // Score-rule questions show accuracy next to the pass rate; for example, a
                    // collectRate of 0.85 times 100 gives 85.00. Other questions read correct only
                    // when the record state is revised.
                    if (revisedQuestion.scoreRule == ScoreRule.score) {
                        resultBuilder.append("第${number}题: ")
                        val collectRate = revisedQuestion.collectRate
                        val accuracy = answerResult.accuracy.toString()
                        val rate = collectRate!!.multiply(BigDecimal(100))
                        resultBuilder.append("正确率: $accuracy%, 合格正确率: $rate% \n")
                    } else {
                        resultBuilder.append("第${number}题: ")
                        val isCorrect = if (answerResult.state == ReviewStatus.revised) "正确" else "错误"
                        resultBuilder.append("$isCorrect \n")
                    }
                    continue@outer
                }
            }
            // This is reached only if no item's questionId equals the found question's id.
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }

        primaryMessage.text = resultBuilder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_revision_confirm)
        setCancelable(false)

        okayButton.setOnClickListener {
            dismiss()
            secondaryAction?.invoke()
        }

        completeButton.setOnClickListener {
            dismiss()
            secondaryAction?.invoke()
        }

        cancelButton.setOnClickListener {
            dismiss()
            primaryAction?.invoke()
        }
    }
}
