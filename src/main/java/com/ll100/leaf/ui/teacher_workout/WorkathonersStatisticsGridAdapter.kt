/*
 * Draws one pie-chart cell per question page, showing how a class answered that question, with a
 * colored wrong/correct percentage line beneath it. getView takes the page's first question, reads
 * that question's answer states and scores from the two mappings, and turns them into four slice
 * fractions. Questions with the score rule use summed points; all other questions use answer-state
 * counts. Cells are recycled through a StatisticsCellViewHolder stored in the view tag, and each
 * bind swaps in a tap callback for the current paper item.
 */
package com.ll100.leaf.ui.teacher_workout

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.ui.common.testable.NoOpChartGestureListener
import com.ll100.leaf.ui.common.testable.QuestionItem
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.add2
import com.ll100.leaf.utils.divide2
import com.ll100.leaf.utils.subtract2
import java.text.DecimalFormat
import org.apache.commons.math3.fraction.BigFraction

/**
 * questionStatMapping and questionScoreMapping are keyed by question id first; missing keys are
 * read as empty maps. questionCount scales both the point denominator and the count-based slices.
 */
class WorkathonersStatisticsGridAdapter(
    private val pages: List<QuestionItem>,
    private val questionStatMapping: Map<Long, Map<Long, AnswerState>>,
    private val questionScoreMapping: Map<Long, Map<Long, BigFraction>>,
    private val questionCount: Int,
    private val answerSheets: ArrayList<AnswerSheet>,
    val onItemClick: (PaperItem) -> Unit,
    questionRepo: ItemIdQuery
) : BaseAdapter() {

    /**
     * Holds the chart and grade label of one inflated cell so recycled views skip the findViewById
     * lookups.
     */
    class StatisticsCellViewHolder(view: View) {
        private val rootView: View = view
        private val pieChart: PieChart = view.findViewById(R.id.pie_chart)
        private val gradeText: TextView = view.findViewById(R.id.chart_grade)

        fun renderChart(entries: List<PieEntry>, centerText: String) {
            // Clearing first stops a recycled cell from keeping the data of the question it showed
            // before.
            pieChart.clear()
            // Slice colors in entry order: correct, pending, unanswered, wrong
            val colors = mutableListOf<Int>()
            colors.add(ColorUtils.lighten(ContextCompat.getColor(rootView.context, R.color.question_stat_correct), 0.3f))
            colors.add(ContextCompat.getColor(rootView.context, R.color.color_warning))
            colors.add(ContextCompat.getColor(rootView.context, R.color.border_primary_color))
            colors.add(ColorUtils.lighten(ContextCompat.getColor(rootView.context, R.color.question_stat_wrong), 0.3f))
            // A zero selection shift keeps a tapped slice from moving out, since a tap only opens
            // the item.
            val dataSet = PieDataSet(entries, "").apply {
                setColors(colors)
                sliceSpace = 0f
                selectionShift = 0f
            }

            // A text size of zero hides the numbers on each slice, so only the center text and the
            // grade line show values.
            val data = PieData(dataSet).apply {
                setValueTextSize(0f)
            }
            pieChart.setDrawEntryLabels(true)
            pieChart.holeRadius = 75f
            pieChart.data = data
            pieChart.centerText = centerText
            pieChart.setCenterTextColor(Color.BLACK)
            // Longer question numbers get a smaller font, e.g. "12-3a" (5 chars) uses 13 while
            // "12" uses 15.
            pieChart.setCenterTextSize(if (centerText.length > 4) 13f else 15f)
            pieChart.setDrawCenterText(true)
            pieChart.setTouchEnabled(true)
            pieChart.isRotationEnabled = false
            pieChart.legend.isEnabled = false
            pieChart.description.isEnabled = false
        }

        fun getGradeText(): TextView {
            return gradeText
        }

        /**
         * Replaces any earlier listener, so a recycled cell reports only its latest bound item.
         */
        fun setOnChartTapListener(onItemClick: () -> Unit) {
            pieChart.onChartGestureListener = ChartTapListener(onItemClick)
        }

        class ChartTapListener(private val callback: () -> Unit) : NoOpChartGestureListener() {
            override fun onChartSingleTapped(event: MotionEvent) {
                callback()
            }
        }
    }

    override fun getCount(): Int {
        return pages.size
    }

    override fun getItem(position: Int): Any {
        return pages[position]
    }

    /**
     * Positions double as ids, so ids are not stable across data changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: StatisticsCellViewHolder
        // A new view gets a holder stored in its tag; a recycled view must already carry one from
        // this path.
        val view = if (convertView == null) {
            LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_cell, parent, false).also {
                holder = StatisticsCellViewHolder(it)
                it.tag = holder
            }
        } else {
            holder = convertView.tag as StatisticsCellViewHolder
            convertView
        }
        val questionItem = pages[position]
        // Each page needs at least one question and an entry with that question's id, or first()
        // throws.
        val question = questionItem.questionList.first()
        val paperItem = questionItem.entries.first { it.questionId == question.id }
        val questionMapping = questionStatMapping[question.id] ?: mutableMapOf<Long, AnswerState>()
        val correctCount = questionMapping.count { it.value == AnswerState.correct }
        val wrongCount = questionMapping.count { it.value == AnswerState.wrong }
        val pendingCount = questionMapping.count { it.value == AnswerState.pending }
        val finishedCount = correctCount + wrongCount
        val scoreMapping = questionScoreMapping[question.id] ?: mutableMapOf<Long, BigFraction>()
        // Sum of points earned on this question across every score entry.
        val newAdd = scoreMapping.values.fold(BigFraction.ZERO) { acc, bigFraction ->
            acc.add2(bigFraction)
        }
        // Avoid dividing by zero when the question has no score
        val denominator = ((paperItem.questionScore ?: BigFraction.ZERO).multiply(questionCount)).let {
            // With no question score the denominator becomes 1, so both rates come out as zero
            // instead of failing.
            if (it == BigFraction.ZERO) {
                BigFraction.ONE
            } else {
                it
            }
        }
        // Sum of points lost per score entry, that is questionScore minus the earned score.
        val minusAdd = scoreMapping.values.fold(BigFraction.ZERO) { acc, bigFraction ->
            acc.add2((paperItem.questionScore ?:BigFraction.ZERO).subtract2(bigFraction) )
        }
        val minusScoreRate = minusAdd.divide2(denominator)
        val newScoreRate = newAdd.divide2(denominator)
        // Share of all possible points that has been graded, whether earned or lost.
        val finishedRate = minusScoreRate.add2(newScoreRate)
        val entries: MutableList<PieEntry> = mutableListOf<PieEntry>()
        val formatter = DecimalFormat("#.#%")
        val pendingRatio: String
        val correctRatio: String
        if (question.scoreRule == ScoreRule.score) {
            // Each ratio is measured against graded points only. E.g. score 5, questionCount 4,
            // scores {5, 2}: denominator 20, earned 7/20 = 0.35, lost 3/20 = 0.15, finished 0.5,
            // so the ratios are 30% and 70%.
            pendingRatio = formatter.format(if (finishedRate == BigFraction.ZERO) 0 else minusScoreRate.divide2(finishedRate))
            correctRatio = formatter.format(if (finishedRate == BigFraction.ZERO) 0 else newScoreRate.divide2(finishedRate))
            entries.add(PieEntry(newScoreRate.toFloat()))
            entries.add(PieEntry(0f))
            // The third slice is the ungraded rest, 1 − 0.35 − 0.15 = 0.5 in that example, and the
            // pending slice stays empty.
            entries.add(PieEntry(BigFraction.ONE.subtract2(newScoreRate).subtract2(minusScoreRate).toFloat()))
            entries.add(PieEntry(minusScoreRate.toFloat()))
        } else {
            // With nothing graded, both labels read "0.0%" instead of dividing by zero.
            if (finishedCount == 0) {
                correctRatio = "0.0%"
                pendingRatio = "0.0%"
            } else {
                // pendingRatio holds the wrong share of finished answers; e.g. 3 wrong and 1
                // correct gives "75%" and "25%".
                pendingRatio = formatter.format(wrongCount / finishedCount.toFloat())
                correctRatio = formatter.format(correctCount / finishedCount.toFloat())
            }
            entries.add(PieEntry(correctCount / questionCount.toFloat()))
            entries.add(PieEntry(pendingCount / questionCount.toFloat()))
            // The third slice is questionCount minus the number of answer sheets, divided by
            // questionCount.
            entries.add(PieEntry((questionCount - answerSheets.size) / questionCount.toFloat()))
            entries.add(PieEntry(wrongCount / questionCount.toFloat()))
        }
        holder.renderChart(entries, paperItem.questionNo ?: "")

        val builder = SpannableStringBuilder()
        // A warning-colored "! " goes before the percentages when any answer of this question is
        // pending.
        if (pendingCount > 0) {
            val questionSpan = SpannableString("! ").apply {
                val color = ContextCompat.getColor(view.context, R.color.color_warning)
                setSpan(ForegroundColorSpan(color), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            builder.append(questionSpan)
        }

        val composeText = "$pendingRatio  $correctRatio"
        val composedGradeSpan = SpannableString(composeText).apply {
            val colorWong = ColorUtils.lighten(ContextCompat.getColor(view.context, R.color.question_stat_wrong), 0.3f)
            // The span offsets are measured within composeText alone; appending to the builder
            // keeps them on the same characters after any "! " prefix.
            setSpan(ForegroundColorSpan(colorWong), 0, pendingRatio.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val colorCorrect = ColorUtils.lighten(ContextCompat.getColor(view.context, R.color.question_stat_correct), 0.3f)
            setSpan(ForegroundColorSpan(colorCorrect), pendingRatio.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        builder.append(composedGradeSpan)

        holder.getGradeText().text = builder
        // The callback captures this bind's paperItem, so a tap always opens the question shown
        // now.
        holder.setOnChartTapListener {
            onItemClick(paperItem)
        }
        return view
    }
}
