/*
 * Fills each homework_item row for one assignment's courseware list with a title, a type icon
 * tinted in the primary colour, an optional subtitle and a count cell. The count cell reads
 * homeworkStatsMapping by courseware id. While finished papers are still unconfirmed it shows a
 * centred badge with that number. Otherwise it shows finished papers over the assignment's
 * participant count. filterState only chooses the badge's background. The divider is hidden on the
 * row whose item equals the last element of data.
 */
package com.ll100.leaf.ui.teacher_workout

import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkStats
import com.ll100.leaf.utils.ColorUtils

class HomeworkListAdapter(data: List<CoursewareDetail>, private val workathon: Assignment, private val homeworkStatsMapping: MutableMap<Long, HomeworkStats>, private val filterState: String?) :
  BaseQuickAdapter<CoursewareDetail, BaseViewHolder>(R.layout.homework_item, data) {
  override fun convert(holder: BaseViewHolder, homework: CoursewareDetail) {
    val view = holder.itemView
    val context = view.context

    view.findViewById<TextView>(R.id.homework_item_title).text = homework.coursewareName

    if (homework == data.last()) {
      view.findViewById<View>(R.id.divider_view).visibility = View.GONE
    }
    // The first flag that is set wins. If none is set, the icon resource is left as it was.
    if (homework.isSpeechText) {
      view.findViewById<ImageView>(R.id.homework_item_icon).setImageResource(R.drawable.homework_item_icon_speech_text)
    } else if (homework.isRepeatText) {
      view.findViewById<ImageView>(R.id.homework_item_icon).setImageResource(R.drawable.homework_item_icon_repeat_text)
    } else if (homework.isListenText) {
      view.findViewById<ImageView>(R.id.homework_item_icon).setImageResource(R.drawable.homework_item_icon_listen_text)
    } else if (homework.isTestPaper) {
      view.findViewById<ImageView>(R.id.homework_item_icon).setImageResource(R.drawable.homework_item_icon_test_paper)
    } else if (homework.isReference) {
      view.findViewById<ImageView>(R.id.homework_item_icon).setImageResource(R.drawable.homework_item_icon_reference)
    }
    // SRC_IN replaces the icon's own colours with the primary colour and keeps its alpha. The tint
    // is applied whatever the type.
    view.findViewById<ImageView>(R.id.homework_item_icon).setColorFilter(ColorUtils.getPrimaryColor(context), PorterDuff.Mode.SRC_IN)

    if (homework.partitionName.isNullOrBlank() && homework.coursewareSubhead.isNullOrBlank()) {
      view.findViewById<TextView>(R.id.homework_item_partition).visibility = View.GONE
    } else {
      // The subhead comes before the partition name and null parts are dropped. A subhead of "Unit
      // 2" and a partition of "Part A" give "Unit 2 - Part A".
      view.findViewById<TextView>(R.id.homework_item_partition).text = listOfNotNull(homework.coursewareSubhead, homework.partitionName).joinToString(" - ")
      view.findViewById<TextView>(R.id.homework_item_partition).visibility = View.VISIBLE
    }


    val homeworkStats = homeworkStatsMapping[homework.id]
    // Visibility is set on every bind, so the cell is always shown whichever branch below runs.
    view.findViewById<TextView>(R.id.fragment_homework_item_count).visibility = View.VISIBLE
    if (homeworkStats != null) {
      // The number of finished papers still waiting for confirmation. For example, 12 finished and
      // 9 confirmed gives a badge of "3".
      val count = homeworkStats.finishedHomeworkPapersCount - homeworkStats.confirmedHomeworkPapersCount
      if (count != 0) {
        view.findViewById<TextView>(R.id.fragment_homework_item_count).text = "${count}"
        view.findViewById<TextView>(R.id.fragment_homework_item_count).setTextColor(ContextCompat.getColor(context, R.color.white))
        // The badge is grey only when the filter is exactly "unconfirmed". A null filter gives
        // red.
        if (filterState != "unconfirmed") {
          view.findViewById<TextView>(R.id.fragment_homework_item_count).background = ContextCompat.getDrawable(context, R.drawable.bg_unchecked_red)
        } else {
          view.findViewById<TextView>(R.id.fragment_homework_item_count).background = ContextCompat.getDrawable(context, R.drawable.bg_unchecked_grey)
        }
        view.findViewById<TextView>(R.id.fragment_homework_item_count).gravity = Gravity.CENTER
      } else {
        // Reached when every finished paper is confirmed. For example, 12 finished out of 30
        // participants shows "12 / 30".
        view.findViewById<TextView>(R.id.fragment_homework_item_count).text = "${homeworkStats.finishedHomeworkPapersCount} / ${workathon.workathonersCount}"
        view.findViewById<TextView>(R.id.fragment_homework_item_count).setTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
        // The background is cleared so a badge set while binding an earlier item does not remain
        // on this row.
        view.findViewById<TextView>(R.id.fragment_homework_item_count).background = null
      }
    } else {
      // With no stats, shows zero finished papers over the participant count, with no badge.
      view.findViewById<TextView>(R.id.fragment_homework_item_count).text = "0 / ${workathon.workathonersCount}"
      view.findViewById<TextView>(R.id.fragment_homework_item_count).setTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
      view.findViewById<TextView>(R.id.fragment_homework_item_count).background = null
    }

  }

}
