/*
 * Renders each page of the flattened list as one padded TextView row. onBindViewHolder picks the
 * label by page type, and for question rows adds a result label from resultOf. resultOf matches
 * revision records and answer inputs to the row by question id, and only for a finished paper.
 * Holders are reused, so every bind resets the shared row state before filling it in.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ReviewStatus
import com.ll100.leaf.model.TestPaperInfo
import org.jetbrains.anko.dip

/**
 * Flat list of a test paper's pages: partition headings, section texts and one row per question.
 * A finished list marks each question with the result of its answers (and revisions); tapping a
 * question row reports its entry id.
 */
class RecycleAdapter(
    private val entryList: List<EntryContainer>,
    private val onItemClick: (Long) -> Unit,
    private val partitions: List<TestPaperInfo>,
    private val mode: PageDisplayStyle,
    private val revisionItems: List<AnswerRecord3> = arrayListOf(),
    private val answerInputs: List<AnswerInput> = arrayListOf()
) : RecyclerView.Adapter<RecycleAdapter.Holder>() {

    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun getItemCount(): Int = entryList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val textView = TextView(parent.context)
        // Twelve dp, converted to pixels for the current screen density.
        val padding = parent.context.dip(12)
        textView.setPadding(padding, padding, padding, padding)
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(textView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val page = entryList[position]
        val textView = holder.textView
        val context = textView.context
        // A recycled holder may still carry the click listener and typeface of a question row, so
        // it is cleared before a heading or text row reuses it.
        textView.setOnClickListener(null)
        textView.setTextColor(ContextCompat.getColor(context, R.color.testable_text_color))

        // HeaderPage is checked before TextEntry because it extends TextEntry and would otherwise
        // get the plain-text branch.
        when (page) {
            is HeaderPage -> {
                // If there are no entries, or no partition matches, the page's own text is shown
                // instead.
                val partitionId = page.entries.firstOrNull()?.partitionId
                textView.text = partitions.firstOrNull { it.id == partitionId }?.name ?: page.text
                textView.setTypeface(null, Typeface.BOLD)
            }
            is QuestionItem -> {
                // Assumes a question row holds at least one entry; its number and id come from the
                // first one.
                val entry = page.entries.first()
                textView.setTypeface(null, Typeface.NORMAL)
                // trimEnd drops the trailing spaces when resultOf returns an empty string.
                textView.text = "第${entry.questionNo ?: ""}题  ${resultOf(page)}".trimEnd()
                textView.setOnClickListener { onItemClick(entry.id) }
            }
            is TextEntry -> {
                textView.text = page.text
                textView.setTypeface(null, Typeface.NORMAL)
            }
            else -> {
                textView.text = ""
            }
        }
    }

    /**
     * Empty while the paper is pending; otherwise revised, correct, wrong or still being graded.
     */
    private fun resultOf(page: QuestionItem): String {
        if (mode != PageDisplayStyle.FINISHED) return ""
        // A row can hold several questions, so records and inputs of any of them count toward its
        // result.
        val questionIds = page.questionList.map { it.id }
        if (revisionItems.any { questionIds.contains(it.questionId) && it.state == ReviewStatus.revised }) {
            return "已订正"
        }
        val inputs = answerInputs.filter { questionIds.contains(it.questionId) }
        // Branches are tried in order. For example, inputs [correct, wrong, pending] give the
        // wrong label, [correct, pending] give the still-grading label, and [correct, unfilled]
        // fall through to the else label.
        return when {
            inputs.isEmpty() || inputs.all { it.state == AnswerState.unfilled } -> "未作答"
            inputs.any { it.state == AnswerState.wrong } -> "错误"
            inputs.all { it.state == AnswerState.correct } -> "正确"
            inputs.any { it.state == AnswerState.pending || it.state == AnswerState.processing } -> "批改中"
            else -> "已批改"
        }
    }
}
