/*
 * Fills one homework_item row per courseware entry with its title, a type icon and an optional
 * subtitle, and hides the divider on the row equal to the list's last entry. After these views are
 * filled, the optional listener gets the entry and the icon, title and count views, so the caller
 * can fill the count or restyle the row.
 */
package com.ll100.leaf.ui.student_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareDetail
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class HomeworkCardAdapter(data: List<CoursewareDetail>, private val listener: ((CoursewareDetail, ImageView, TextView, TextView) -> Unit)?) : BaseQuickAdapter<CoursewareDetail, BaseViewHolder>(R.layout.homework_item, data) {
  
  override fun convert(holder: BaseViewHolder, homework: CoursewareDetail) {
    val itemView: View = holder.itemView
    val coursewareTitleTextView = itemView.findViewById<TextView>(R.id.homework_item_title)
    coursewareTitleTextView.setText(homework.coursewareName)
    val coursewareIconImageView = itemView.findViewById<ImageView>(R.id.homework_item_icon)
    // Flags are checked in this order and only the first true one picks the icon; if none is true,
    // setImageResource is not called for this row.
    if (homework.isSpeechText) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_speech_text)
    } else if (homework.isRepeatText) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_repeat_text)
    } else if (homework.isListenText) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_listen_text)
    } else if (homework.isTestPaper) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_test_paper)
    } else if (homework.isReference) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_reference)
    }
    val partitionNameTextView = itemView.findViewById<TextView>(R.id.homework_item_partition)
    val partitionName = homework.partitionName
    val coursewareSubhead = homework.coursewareSubhead
    if ((partitionName == null || partitionName.isBlank()) && (coursewareSubhead == null || coursewareSubhead.isBlank())) {
      partitionNameTextView.setVisibility(View.GONE)
    } else {
      // listOfNotNull drops nulls only, so subhead "Unit 1" with partition "A" gives "Unit 1 - A",
      // and a null partition gives just "Unit 1".
      partitionNameTextView.setText(listOfNotNull(coursewareSubhead, partitionName).joinToString(" - "))
      partitionNameTextView.setVisibility(View.VISIBLE)
    }
    val countTextView = itemView.findViewById<TextView>(R.id.fragment_homework_item_count)
    // Runs after the default binding, so anything the listener sets on these views overrides what
    // was set above.
    listener?.invoke(homework, coursewareIconImageView, coursewareTitleTextView, countTextView)
    val dividerView = itemView.findViewById<View>(R.id.divider_view)
    // The last item has no divider below it
    if (data.last() == homework) {
      dividerView.setVisibility(View.GONE)
    }
  }
}
