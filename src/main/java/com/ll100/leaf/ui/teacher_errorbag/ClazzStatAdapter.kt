/*
 * Fills each card with one semester's question stats: the semester title, the question count, and
 * either an empty placeholder or a pie chart with a legend. convert ranks the courseware families
 * by count, keeps the top four and merges the rest into a single "其他" slice, then passes that list
 * to renderPieChart. Each slice and its legend swatch get a color taken from an MD5 hash of the
 * name, so a name keeps the same color on every card. Tapping the card passes the item to
 * onItemClicked.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_math.R
import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.NameCount
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.utils.DimensionHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.math.BigInteger
import java.security.MessageDigest

class ClazzStatAdapter (
    clazz: UserProfile,
    statByClazzes: List<QuestionStatBySemester>,
    private val semesters: List<Exam>,
    val onItemClicked: (QuestionStatBySemester) -> Unit
) : BaseQuickAdapter<QuestionStatBySemester, BaseViewHolder>(R.layout.item_teacher_errorbag, statByClazzes
) {

    override fun convert(helper: BaseViewHolder, item: QuestionStatBySemester) {
        helper.itemView.apply {
            val title = findViewById<TextView>(R.id.clazz_name) as TextView
            // Falls back to "本学期" when no exam in semesters has an id equal to the item's
            // semesterId.
            title.text = semesters.find { it.id == item.semesterId }?.title ?: "本学期"

            val legendLayout = findViewById<LinearLayout>(R.id.legend) as LinearLayout
            val emptyLayout = findViewById<LinearLayout>(R.id.empty_layout) as LinearLayout
            val statLayout = findViewById<RelativeLayout>(R.id.stat_layout) as RelativeLayout
            val subtitle = findViewById<TextView>(R.id.schoolbook_name)
            subtitle.text = "${item.count} 题"

            // An empty family list shows the placeholder and hides the chart layout, so
            // renderPieChart is never called with no entries from here.
            if (item.statByCoursewaresFamilies.isEmpty()) {
                emptyLayout.visibility = View.VISIBLE
                statLayout.visibility = View.GONE
            } else {
                emptyLayout.visibility = View.GONE
                statLayout.visibility = View.VISIBLE
                val chartView = findViewById<PieChart>(R.id.chart) as PieChart

                // Sorts by count, highest first; sortedWith is stable, so tied counts keep their
                // original order. For counts 9,7,5,3,2,1 the top four are 9,7,5,3 and the
                // remaining 2+1 become one "其他" entry of 3.
                val topDescTestControllers = item.statByCoursewaresFamilies.sortedWith(CountDescComparator<NameCount>())
                val topElementTestControllers = mutableListOf<NameCount>()

                val topFourTestControllers = topDescTestControllers.take(4)
                val restTestControllers = topDescTestControllers.drop(4)

                topElementTestControllers.addAll(topFourTestControllers)

                val restCount = restTestControllers.map { it.count }.sum()
                // Skips the "其他" slice when there are four families or fewer, or when every
                // remaining count is zero.
                if (restCount > 0) {
                    topElementTestControllers.add(NameCount(name = "其他", count = restCount))
                }

                renderPieChart(
                    legendLayout = legendLayout,
                    chart = chartView,
                    byClazzSummary = topElementTestControllers
                )
            }

            findViewById<CardView>(R.id.card_view).setOnClickListener {
                onItemClicked(item)
            }
        }
    }

    fun renderPieChart(legendLayout: LinearLayout, chart: PieChart, byClazzSummary: List<NameCount>) {
        // Clears the chart and legend first because card views are reused between items; without
        // this, legend rows from the previous item would pile up.
        chart.clear()
        legendLayout.removeAllViews()

        // Each name gets a stable color from the first six hex digits of its MD5 hash
        val colors = byClazzSummary.map { it.name }
            .map { key ->
                val md = MessageDigest.getInstance("MD5")
                val digest = md.digest(key.toByteArray())
                // BigInteger(1, …) reads the digest as a positive number, and %032x pads it to 32
                // hex digits so leading zeros are kept. The first six digits form the RGB part of
                // the color string parsed below.
                val hex = String.format("%032x", BigInteger(1, digest)).substring(0, 6)
                key to hex
            }
            .map { (key, hex) -> key to Color.parseColor("#$hex") }

        colors.forEach { (key, color) ->
            val view = LayoutInflater.from(chart.context).inflate(R.layout.item_teacher_errorbag_legend, null)
            val imageView = view.findViewById<ImageView>(R.id.image_view)
            val titleView = view.findViewById<TextView>(R.id.name)
            imageView.setBackgroundColor(color)
            val shape = GradientDrawable()
            shape.setColor(color)
            shape.cornerRadius = DimensionHelper.dpToPx(chart.context, 5f).toFloat()
            imageView.background = shape
            titleView.text = key
            legendLayout.addView(view)
        }

        val totalCount = byClazzSummary
            .map { it.count }
            .sum()
        val totalStat = "$totalCount 题"

        val entries = byClazzSummary
            .map { PieEntry(it.count.toFloat() / totalCount)}
        val dataSet = PieDataSet(entries, "").apply {
            // The colors list is built from the same byClazzSummary in the same order as the
            // entries, so slice i gets color i.
            setColors(colors.map { it.second })
            sliceSpace = 1f
            selectionShift = 0f
        }
        val pieData = PieData(dataSet).apply {
            // A text size of zero hides the numeric values drawn on the slices.
            setValueTextSize(0f)
        }

        chart.apply {
            setDrawEntryLabels(true)
            holeRadius = 50F
            data = pieData
            centerText = totalStat
            setCenterTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
            // Longer totals get smaller text. "27 题" has 4 characters and gets 11F, while "120 题"
            // has 5 and gets 10F.
            setCenterTextSize(if (totalStat.length > 4) 10F else 11F)
            setDrawCenterText(true)
            transparentCircleRadius = 0f
            isRotationEnabled = false
            legend.isEnabled = false
            description.isEnabled = false
            setTouchEnabled(false)
        }
    }

    /**
     * Sorts in descending order of count by swapping the arguments to compareValues. Both values
     * are cast to NameCount, so it works only on lists of NameCount.
     */
    class CountDescComparator<T> : Comparator<T> {
        override fun compare(first: T, second: T): Int {
            val firstStat = first as NameCount
            val secondStat = second as NameCount
            return compareValues(secondStat.count, firstStat.count)
        }
    }
}
