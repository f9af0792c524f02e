/*
 * Adapter for a list of per-question pie-chart cells, one per QuestionItem, each keyed by the
 * page's first question. It loads the user's answers into an AnswerStore once. For each cell it
 * then sets a revision icon from matching revision records and a comment icon from the answers. It
 * hands the page, display style and store to a view holder. The holder draws either a solid ring
 * colored by answer state or a two-slice score ring, and sends single taps back to onItemClick
 * with the page id.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ReviewStatus
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.add2
import com.ll100.leaf.utils.divide2
import org.apache.commons.math3.fraction.BigFraction

class QuestionStatAdapter(
    private val pages: List<QuestionItem>,
    val onItemClick: (Long) -> Unit,
    private val style: PageDisplayStyle,
    private val userInputs: List<Answer>?,
    private val revisionItems: List<AnswerRecord3>
) : BaseAdapter() {

    /**
     * Filled once in init and only read afterwards; getView and the holders all query this same
     * store.
     */
    private var inputRepo: AnswerStore = AnswerStore()

    init {
        // A null userInputs leaves the store empty, so every question then has no answers.
        inputRepo = AnswerStore()
        userInputs?.forEach { inputRepo.add(it) }
    }

    override fun getCount(): Int {
        return pages.size
    }

    override fun getItem(position: Int): Any {
        return pages[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each call inflates a new cell and a new holder, and the whole cell is rebuilt from the page
     * and the store.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.question_stat_cell, parent, false)
        val holder = QuestionStatViewHolder(view, position)
        view.tag = holder
        val questionPage = pages[position]
        // Revision records are matched on the first question's id only. A pending record shows the
        // pending icon, any other state shows the revised icon, and no record hides the icon.
        val revisionItem = this.revisionItems.firstOrNull { it.questionId == questionPage.questionList.first().id }
        val iconView = view.findViewById<ImageView>(R.id.pie_chart_icon)
        if (revisionItem != null) {
            iconView.visibility = View.VISIBLE
            if (revisionItem.state == ReviewStatus.pending) {
                iconView.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_revisal_pending))
            } else {
                iconView.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_revisal_revisd))
            }
        } else {
            iconView.visibility = View.GONE
        }

        val answers = inputRepo.questionId.findAll(questionPage.questionList.first().id)
        // The comment icon appears if at least one answer to the first question carries a comment.
        val hasComment = answers.any { it.comment != null }
        val commentIconView = view.findViewById<ImageView>(R.id.pie_chart_icon_comment)
        commentIconView.visibility = if (hasComment) View.VISIBLE else View.GONE

        holder.bind(questionPage, style, inputRepo)
        // The callback gets the page's id, not the adapter position.
        holder.setOnItemClickListener { onItemClick(questionPage.id) }

        return view
    }

    class QuestionStatViewHolder(private val itemView: View, position: Int) {

        private val pieChart: PieChart = itemView.findViewById(R.id.pie_chart)

        /**
         * Clears the chart first so the previous data is dropped. A zero value-text size hides the
         * slice numbers, zero selection shift keeps a tapped slice from popping out, and touch
         * stays enabled so single taps reach the gesture listener.
         */
        private fun drawChart(list: ArrayList<PieEntry>, colors: List<Int>, centerText: String) {
            pieChart.clear()
            val set = PieDataSet(list, "")
            set.colors = colors
            set.sliceSpace = 0f
            set.selectionShift = 0f
            val data = PieData(set)
            data.setValueTextSize(0f)
            pieChart.setDrawEntryLabels(true)
            // A 90 percent hole turns the pie into a thin ring around the center text.
            pieChart.holeRadius = 90f
            pieChart.data = data
            pieChart.centerText = centerText
            pieChart.setCenterTextSize(15f)
            pieChart.setDrawCenterText(true)
            pieChart.setTouchEnabled(true)
            pieChart.isRotationEnabled = false
            val legend = pieChart.legend
            legend.isEnabled = false
            val description = pieChart.description
            description.isEnabled = false
        }

        /**
         * Draws one full-circle entry, so the ring is a single solid color with the question
         * number in the middle.
         */
        fun bindStyle(style: String, title: String) {
            val list: ArrayList<PieEntry> = ArrayList()

            val context = itemView.context

            // Each Triple is center text color (the ring color darkened by 0.1), hole color, then
            // ring color; muted and pending share colors, as do normal and processed.
            val styles = mapOf(
                "normal" to Triple(
                    ColorUtils.darken(ContextCompat.getColor(context, R.color.dark_gray), 0.1f),
                    ContextCompat.getColor(context, R.color.transparent),
                    ContextCompat.getColor(context, R.color.dark_gray)
                ),
                "muted" to Triple(
                    ColorUtils.darken(ContextCompat.getColor(context, R.color.light_gray), 0.1f),
                    ContextCompat.getColor(context, R.color.transparent),
                    ContextCompat.getColor(context, R.color.light_gray)
                ),
                "pending" to Triple(
                    ColorUtils.darken(ContextCompat.getColor(context, R.color.light_gray), 0.1f),
                    ContextCompat.getColor(context, R.color.transparent),
                    ContextCompat.getColor(context, R.color.light_gray)
                ),
                "warning" to Triple(
                    ColorUtils.darken(ContextCompat.getColor(context, R.color.color_warning), 0.1f),
                    ContextCompat.getColor(context, R.color.transparent),
                    ContextCompat.getColor(context, R.color.color_warning)
                ),
                "processed" to Triple(
                    ColorUtils.darken(ContextCompat.getColor(context, R.color.dark_gray), 0.1f),
                    ContextCompat.getColor(context, R.color.transparent),
                    ContextCompat.getColor(context, R.color.dark_gray)
                ),
                "correct" to Triple(
                    ColorUtils.darken(ContextCompat.getColor(context, R.color.question_stat_correct), 0.1f),
                    ContextCompat.getColor(context, R.color.question_stat_correct_light),
                    ContextCompat.getColor(context, R.color.question_stat_correct)
                ),
                "wrong" to Triple(
                    ColorUtils.darken(ContextCompat.getColor(context, R.color.question_stat_wrong), 0.1f),
                    ContextCompat.getColor(context, R.color.question_stat_wrong_light),
                    ContextCompat.getColor(context, R.color.question_stat_wrong)
                )
            )

            // Unknown keys, including "null", fall back to the normal style.
            val (centerTextColor, holeColor, drawColor) = styles[style] ?: styles["normal"]!!

            pieChart.setCenterTextColor(centerTextColor)
            pieChart.setHoleColor(holeColor)
            list.add(PieEntry(1f))
            drawChart(list, listOf(drawColor), title)
        }

        /**
         * Two slices: the score rate and its remainder. Uncollected answers draw the rate in the
         * correct color with a grey remainder. When any answer is collected, the rate is grey and
         * the remainder takes the wrong color.
         */
        fun showScore(score: BigFraction, title: String, totalScore: BigFraction, anyCollected: Boolean) {
            val grey = ContextCompat.getColor(itemView.context, R.color.light_gray)

            val list: ArrayList<PieEntry> = ArrayList()
            val colors = if (anyCollected) {
                listOf(grey, ContextCompat.getColor(itemView.context, R.color.question_stat_wrong))
            } else {
                listOf(ContextCompat.getColor(itemView.context, R.color.question_stat_correct), grey)
            }
            pieChart.setCenterTextColor(Color.BLACK)

            // The rate comes from divide2 of score by total; with a rate of 0.75 the slices are
            // 0.75 and 0.25.
            val rate = score.divide2(totalScore)
            list.add(PieEntry(rate.toFloat()))
            list.add(PieEntry(1 - rate.toFloat()))
            drawChart(list, colors, title)
        }

        /**
         * Uses the page's first question and the entry with that question id. The double-bang
         * operators throw if no such entry exists or if its number or score is missing.
         */
        fun bind(questionPage: QuestionItem, style: PageDisplayStyle, displayInputRepo: AnswerStore) {
            val question = questionPage.questionList.first()
            val item = questionPage.entries.firstOrNull { it.questionId == question.id }!!
            var currentState: AnswerState? = null
            // Pending pages are always muted. Preview is a warning when nothing is answered or any
            // answer is unfilled, otherwise muted. Finished depends on the question's score rule.
            if (style == PageDisplayStyle.PENDING) {
                bindStyle("muted", item.questionNo!!)
            }
            if (style == PageDisplayStyle.PREVIEW) {
                val answers = displayInputRepo.questionId.findAll(question.id)
                if (answers.isEmpty() || answers.any { it.state == AnswerState.unfilled }) {
                    bindStyle("warning", item.questionNo!!)
                } else {
                    bindStyle("muted", item.questionNo!!)
                }
            }
            if (style == PageDisplayStyle.FINISHED) {
                val answers = displayInputRepo.questionId.findAll(question.id)
                var score = BigFraction.ZERO
                var anyCollected = false
                // Scores are summed with add2, and a missing score counts as zero.
                answers.forEach { answer ->
                    score = score.add2(answer.score ?: BigFraction.ZERO)
                    anyCollected = anyCollected || answer.collected
                    // States are listed by priority; stop once the current state is reached.
                    for (state in listOf(AnswerState.pending, AnswerState.wrong, AnswerState.processed, AnswerState.correct)) {
                        if (currentState == state) break
                        if (answer.state == state) currentState = state
                    }
                }

                if (question.scoreRule == ScoreRule.state) {
                    // The state's string form is the style key; a null state gives "null", which
                    // bindStyle draws as normal.
                    bindStyle(currentState.toString(), item.questionNo!!)
                } else if (question.scoreRule == ScoreRule.score) {
                    showScore(score, item.questionNo!!, item.questionScore!!, anyCollected)
                } else {
                    // Score rules other than state and score draw a muted ring.
                    bindStyle("muted", item.questionNo!!)
                }
            }
        }

        fun setOnItemClickListener(onItemClick: () -> Unit) {
            // Only single taps are handled here; every other chart gesture is left to
            // NoOpChartGestureListener.
            pieChart.onChartGestureListener = SingleTapChartListener(onItemClick)
        }

        class SingleTapChartListener(private val onItemClick: () -> Unit) : NoOpChartGestureListener() {
            override fun onChartSingleTapped(event: MotionEvent?) {
                onItemClick()
            }
        }
    }
}
