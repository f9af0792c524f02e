/*
 * Binds each error-bag stats entry to a card with a title, a pie chart and a colour legend, and
 * passes card taps to onItemClicked. convert takes the title from the matching Exam, or a fixed
 * label when none matches. It shows an empty layout when the summary is empty. Otherwise it sorts
 * the summary by count, keeps the four largest categories, merges the rest into one entry and
 * hands the list to renderChart. renderChart builds legend rows and pie slices in the same order,
 * each coloured from an MD5 hash of its name.
 */
package com.ll100.leaf.ui.student_errorbag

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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_math.R
import com.ll100.leaf.model.ErrorbagStatsBySemesters
import com.ll100.leaf.model.NameCount
import com.ll100.leaf.model.Exam
import com.ll100.leaf.utils.ScreenUtils
import java.math.BigInteger
import java.security.MessageDigest

class StatsSemesterAdapter(statsBySemesters: MutableList<ErrorbagStatsBySemesters>, val semesters: List<Exam>, val onItemClicked: (state: ErrorbagStatsBySemesters) -> Unit) :
  BaseQuickAdapter<ErrorbagStatsBySemesters, BaseViewHolder>(R.layout.item_student_error_bag_stastic, statsBySemesters) {
  override fun convert(holder: BaseViewHolder, statsBySemesters: ErrorbagStatsBySemesters) {
    val clazzNameTextView = holder.itemView.findViewById<TextView>(R.id.clazz_name)

    val semester = semesters.find { it.id == statsBySemesters.semesterId }
    clazzNameTextView.text = semester?.title ?: "本学期"

    val legendLayout = holder.itemView.findViewById<LinearLayout>(R.id.legend)
    val emptyLayout = holder.itemView.findViewById<LinearLayout>(R.id.empty_layout)
    val statLayout = holder.itemView.findViewById<RelativeLayout>(R.id.stat_layout)
    // An empty summary hides the chart area, so renderChart never runs without entries.
    if (statsBySemesters.summary.isEmpty()) {
      emptyLayout.visibility = View.VISIBLE
      statLayout.visibility = View.GONE
    } else {
      emptyLayout.visibility = View.GONE
      statLayout.visibility = View.VISIBLE
      val chart = holder.itemView.findViewById<PieChart>(R.id.chart)
      val summary: List<NameCount> = statsBySemesters.summary.sortedWith(CountComparator())
      val totalCountTextView = holder.itemView.findViewById<TextView>(R.id.schoolbook_name)
      val sumResult = arrayListOf<NameCount>()

      // Example: counts 9, 7, 5, 3, 2, 1 give slices 9, 7, 5 and 3, plus a fifth slice of 3 for
      // the rest. With four or fewer categories, no extra slice is added.
      val topList = summary.take(4)
      val otherCount = summary.drop(4).sumOf { it.count }
      sumResult.addAll(topList)
      if (otherCount > 0) {
        sumResult.add(NameCount("其他", otherCount))
      }

      renderChart(legendLayout, chart, sumResult, totalCountTextView)
    }

    val cardView = holder.itemView.findViewById<CardView>(R.id.card_view)
    // The listener is replaced on every bind, so a recycled card reports the entry it now shows.
    cardView.setOnClickListener {
      onItemClicked.invoke(statsBySemesters)
    }
  }

  fun renderChart(
    legendLayout: LinearLayout,
    chart: PieChart,
    byClazzSummary: List<NameCount>,
    totalCountTextView: TextView
  ) {
    // Cards are recycled, so the old chart data and legend rows are cleared before drawing.
    chart.clear()
    legendLayout.removeAllViews()

    val nameList = byClazzSummary.map { it.name }
    // Each name gets a stable colour taken from the first six hex digits of its MD5
    val colorList = nameList.map {
      // BigInteger(1, ...) reads the digest as positive. padStart restores the leading zeros that
      // toString(16) drops, so the six digits always come from the digest's first three bytes.
      val hashCode = MessageDigest.getInstance("MD5").digest(it.toByteArray()).let { BigInteger(1, it).toString(16).padStart(32, '0') }
      Pair(it, hashCode.substring(0, 6))
    }.map { Pair(it.first, Color.parseColor("#${it.second}")) }

    colorList.forEach { pair ->
      val rootView = LayoutInflater.from(chart.context).inflate(R.layout.item_teacher_errorbag_legend, null)
      val imageView = rootView.findViewById<ImageView>(R.id.image_view)
      val nameTextView = rootView.findViewById<TextView>(R.id.name)

      imageView.setBackgroundColor(pair.second)
      val drawable = GradientDrawable().apply {
        setColor(pair.second)
        cornerRadius = ScreenUtils.dpToPx(chart.context, 5F).toFloat()
      }
      imageView.background = drawable

      nameTextView.text = pair.first
      legendLayout.addView(rootView)
    }

    val totalCount = byClazzSummary.sumOf { it.count }
    val centerText = "$totalCount 题"
    totalCountTextView.text = centerText

    val nameCountList = byClazzSummary.map {
      // Each slice is its share of the total; for example, counts 3 and 1 give 0.75 and 0.25.
      PieEntry((it.count.toFloat() / totalCount))
    }
    PieDataSet(nameCountList, "").run {
      // Colours follow the order of the entries, so each slice matches its legend row.
      this.colors = colorList.map { it.second }
      this.sliceSpace = 1f
      this.selectionShift = 0f
      val data = PieData(this)
      // A text size of zero hides the per-slice values, leaving the centre text to show the total.
      data.setValueTextSize(0f)

      chart.setDrawEntryLabels(true)
      chart.setHoleRadius(50f)
      chart.data = data
      chart.centerText = centerText
      chart.setCenterTextColor(ContextCompat.getColor(chart.context, R.color.text_body_color))
      // A total of 12 gives "12 题", which is four characters, so the size is 11. From 100 upward
      // the text has five or more characters and the size drops to 10.
      chart.setCenterTextSize(if (centerText.length > 4) 10f else 11f)
      chart.setDrawCenterText(true)
      chart.setTransparentCircleRadius(0f)
      chart.isRotationEnabled = false

      chart.legend.isEnabled = false
      chart.description.isEnabled = false
      chart.setTouchEnabled(false)
    }
  }

  class CountComparator : Comparator<NameCount> {
    /**
     * The arguments are swapped, so larger counts sort first. sortedWith is stable, so ties keep
     * their summary order.
     */
    override fun compare(a: NameCount, b: NameCount) = compareValues(b.count, a.count)
  }
}
