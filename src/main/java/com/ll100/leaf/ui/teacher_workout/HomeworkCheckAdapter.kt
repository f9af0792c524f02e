/*
 * Binds one row per student answer for a single question and records the teacher's grading in the
 * caller-owned checkedAnswerInputs map. Rows use the subjective view when the question's score
 * rule is ScoreRule.score and the objective view otherwise. Both views report scores through
 * saveScore, while comment watchers write comments. Map entries are created lazily per answer id,
 * so a score and a comment for the same answer share one object.
 */
package com.ll100.leaf.ui.teacher_workout

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.model.SuiteRepo
import org.apache.commons.math3.fraction.BigFraction

class HomeworkCheckAdapter(private val answerInputs: List<AnswerInput>,
                           private val questionEntry: PaperItem,
                           private val checkedAnswerInputs: MutableMap<Long, AnswerInput>,
                           private val questionRepo: ItemIdQuery,
                           suiteRepo: SuiteRepo
) : BaseQuickAdapter<AnswerInput, BaseViewHolder>(R.layout.homework_check_item, answerInputs) {
    override fun convert(holder: BaseViewHolder, answerInput: AnswerInput) {
        val view = holder.itemView

        // The question is the same for every row. A missing questionId becomes -1, and the !!
        // throws NullPointerException if the lookup returns null.
        val question = questionRepo.index.findLast(questionEntry.questionId ?: -1)!!
        val entryIndex = answerInputs.indexOf(answerInput)

        val subjectiveLayout = view.findViewById<HomeworkCheckSubjectiveView>(R.id.homework_check_item_text_check_layout)
        val objectiveLayout = view.findViewById<HomeworkCheckObjectiveView>(R.id.homework_check_item_state_layout)
        // This is null until the answer has been scored or commented on, and only the subjective
        // view receives it.
        val checkedAnswerInput = checkedAnswerInputs[answerInput.id]

        // Removing the old watchers before bind keeps any text the views set during bind from
        // being written into the answer this recycled row showed before.
        removeCommentWatcher(subjectiveLayout.commentEditText)
        removeCommentWatcher(objectiveLayout.commentEditText)
        if(question.scoreRule == ScoreRule.score) {
            subjectiveLayout.bind(entryIndex, questionEntry, answerInput, checkedAnswerInput, questionRepo) { score, input -> saveScore(score, input) }
            objectiveLayout.visibility = View.GONE
        } else {
            objectiveLayout.bind(entryIndex, questionEntry, answerInput, questionRepo) { score, input -> saveScore(score, input) }
            subjectiveLayout.visibility = View.GONE
        }

        // Each bind replaces the row's previous watcher, so only the answer input bound now is
        // written to.
        addCommentWatcher(subjectiveLayout.commentEditText, object : TextWatcherAdapter() {
            override fun afterTextChanged(editor: Editable) {
                getOrCreateCheckedInput(answerInput).comment = editor.toString()
            }
        })

        addCommentWatcher(objectiveLayout.commentEditText, object : TextWatcherAdapter() {
            override fun afterTextChanged(editor: Editable) {
                getOrCreateCheckedInput(answerInput).comment = editor.toString()
            }
        })
    }

    /**
     * Returns the map entry for this answer's id, creating one that copies only the id. For
     * example, saveScore for id 7 creates an entry with id 7 and the score, and a later comment
     * edit for id 7 sets the comment on that same entry.
     */
    fun getOrCreateCheckedInput(answerInput: AnswerInput): AnswerInput {
        var checkedInput = checkedAnswerInputs[answerInput.id]
        if (checkedInput == null) {
            checkedInput = AnswerInput()
            checkedInput.id = answerInput.id
            checkedAnswerInputs[answerInput.id] = checkedInput
        }

        return checkedInput
    }

    fun saveScore(score: BigFraction, answerInput: AnswerInput) {
        getOrCreateCheckedInput(answerInput).score = score
    }

    /**
     * The watcher is kept as a view tag under a resource-id key. On a fresh view the tag is null,
     * so the safe cast yields null and nothing is removed.
     */
    private fun removeCommentWatcher(editText: TextView) {
        (editText.getTag(R.id.homework_check_item_text_check_layout) as? TextWatcher)?.let { editText.removeTextChangedListener(it) }
    }

    private fun addCommentWatcher(editText: TextView, watcher: TextWatcher) {
        editText.setTag(R.id.homework_check_item_text_check_layout, watcher)
        editText.addTextChangedListener(watcher)
    }
}
