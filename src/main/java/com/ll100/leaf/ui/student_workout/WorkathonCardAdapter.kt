/*
 * Binds each WorkathonerInfo as a card. convert fills the header text and remark from its
 * workathon, builds a nested RecyclerView of that workathon's homeworks, and sets the date column.
 * The nested HomeworkCardAdapter calls back into bindHomeworkState for every row. The
 * constructor's revisionState and the card's WorkathonerInfo therefore decide both which homeworks
 * appear and how each row is coloured. Clicks on a nested row go out through onClickChildItem
 * along with the card's WorkathonerInfo. The date column compares each card with the item just
 * before it, so only neighbouring cards are grouped under one date.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.WorkathonerInfo
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.jetbrains.anko.dip
import org.joda.time.DateTime
import java.util.Locale

/**
 * revisionState is only ever compared with "unrevised". That value limits each card to finished
 * papers whose revised flag is false and keeps their names in the primary colour. Any other value,
 * null included, shows every homework.
 */
class WorkathonCardAdapter(
    data: MutableList<WorkathonerInfo>,
    private val revisionState: String?,
    private val onClickChildItem: (workathonerInfo: WorkathonerInfo, homework: CoursewareDetail) -> Unit,
    private val context: Context
) : BaseQuickAdapter<WorkathonerInfo, BaseViewHolder>(R.layout.workathon_card, data) {

    /**
     * Fills the date column from publishedAt. The column's visibility then depends on whether the
     * previous card in the adapter was published on the same formatted date.
     */
    private fun bindDate(holder: BaseViewHolder, workathon: Assignment) {
        val viewItem = holder.itemView
        val publishAt = DateTime(workathon.publishedAt)
        val dateItem: LinearLayout = viewItem.findViewById(R.id.date_layout)
        val dividerView: View = viewItem.findViewById(R.id.divider_view)
        val paddingView: View = viewItem.findViewById(R.id.padding_view)
        val dateYear: TextView = viewItem.findViewById(R.id.date_year_text_view)
        val dateMouth: TextView = viewItem.findViewById(R.id.date_mouth_text_view)
        val date: TextView = viewItem.findViewById(R.id.date_text_view)
        date.text = publishAt.dayOfMonth.toString()
        if (publishAt.year == DateTime.now().year) {
            dateYear.visibility = View.GONE
            // Within the current year, a date in the same week number as today shows its short
            // weekday name; a date from an earlier week shows the month name instead. Dates from
            // other years also show the year.
            if (publishAt.weekOfWeekyear() == DateTime.now().weekOfWeekyear()) {
                dateMouth.text = publishAt.dayOfWeek().getAsShortText(Locale.CHINESE)
            } else {
                dateMouth.text = publishAt.monthOfYear().getAsText(Locale.CHINESE) // 六月
            }
        } else {
            dateYear.visibility = View.VISIBLE
            dateYear.text = publishAt.year.toString()
            dateMouth.text = publishAt.monthOfYear().getAsText(Locale.CHINESE) // 六月
        }
        // The first card always shows its date, with the padding view instead of a divider above
        // it.
        if (holder.layoutPosition == 0) {
            dateItem.visibility = View.VISIBLE
            dividerView.visibility = View.GONE
            paddingView.visibility = View.VISIBLE
        } else {
            // The two dates are compared as strings in DateFormatUtils.datePattern. On a match the
            // date column becomes INVISIBLE rather than GONE, so it keeps its width and the card
            // stays aligned with the card above. A divider is drawn only where a new date begins.
            val lastWorkathon = getItem(holder.layoutPosition - 1)!!.workathon
            if (
                DateFormatUtils.formatDate(lastWorkathon.publishedAt, DateFormatUtils.datePattern) ==
                    DateFormatUtils.formatDate(workathon.publishedAt, DateFormatUtils.datePattern)
            ) {
                dateItem.visibility = View.INVISIBLE
                dividerView.visibility = View.GONE
            } else {
                dateItem.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
            }
            paddingView.visibility = View.GONE
        }
    }

    private fun bindRemark(holder: BaseViewHolder, workathon: Assignment) {
        val remark = workathon.remark
        val remarkTextView: TextView = holder.itemView.findViewById(R.id.workathon_card_remark)
        val remarkLayout: LinearLayout = holder.itemView.findViewById(R.id.workathon_card_remark_linear)
        if (!remark.isNullOrEmpty()) {
            remarkTextView.text = "备注: $remark"
            remarkLayout.visibility = View.VISIBLE
        } else {
            remarkLayout.visibility = View.GONE
        }
    }

    private fun bindInfo(holder: BaseViewHolder, workathon: Assignment) {
        holder.setText(R.id.workathon_card_subject, workathon.subjectName)
        holder.setText(R.id.workathon_card_title, workathon.clazz.fullname)
        holder.setText(R.id.workathon_card_assigner_name, workathon.assignerName)
    }

    /**
     * Returns true only when a paper for this homework id exists and its isFinished() is true. A
     * missing paper counts as unfinished.
     */
    private fun isHomeworkFinished(
        homework: CoursewareDetail,
        workathonerInfo: WorkathonerInfo
    ): Boolean {
        val homeworkPaper = workathonerInfo.findHomeworkPaper(homework.id)
        val finished = homeworkPaper?.isFinished()
        return !(finished == null || finished == false)
    }

    // 已完成的作业以浅色显示，有未订正的题目时显示「待订正」标记
    private fun bindHomeworkState(
        homework: CoursewareDetail,
        context: Context,
        itemNameTextView: TextView,
        leftStateView: ImageView,
        workathonerInfo: WorkathonerInfo,
        recordText: TextView
    ) {
        if (isHomeworkFinished(homework, workathonerInfo)) {
            // In "unrevised" mode every listed row is already finished, so names keep the primary
            // colour there; in other modes finished names are dimmed.
            if (revisionState != "unrevised") {
                itemNameTextView.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
            } else {
                itemNameTextView.setTextColor(ContextCompat.getColor(context, R.color.text_primary_color))
            }
            leftStateView.setColorFilter(
                ContextCompat.getColor(context, R.color.text_secondary_color),
                PorterDuff.Mode.SRC_IN
            )
            // The !! holds because isHomeworkFinished just returned true, which requires the paper
            // to have been found.
            val homeworkPaper = workathonerInfo.findHomeworkPaper(homework.id)!!
            // The badge appears only outside "unrevised" mode. For example, a finished paper with
            // unrevisedCount 2 gets the red badge, and one with 0 does not.
            if (homeworkPaper.unrevisedCount > 0 && revisionState != "unrevised") {
                recordText.visibility = View.VISIBLE
                recordText.setTextColor(ContextCompat.getColor(context, R.color.color_danger))
                recordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f)
                recordText.background = ContextCompat.getDrawable(context, R.drawable.bg_red_radius_5)
                recordText.setPadding(context.dip(5), context.dip(3), context.dip(5), context.dip(3))
                recordText.text = "待订正"
            } else {
                recordText.visibility = View.GONE
            }
        } else {
            // Rows are recycled, so each branch sets the badge visibility, the text colour and the
            // icon tint again rather than relying on earlier values.
            recordText.visibility = View.GONE
            itemNameTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
            leftStateView.setColorFilter(ColorUtils.getPrimaryColor(context), PorterDuff.Mode.SRC_IN)
        }
    }

    private fun bindHomeworks(
        holder: BaseViewHolder,
        workathon: Assignment,
        workathonerInfo: WorkathonerInfo
    ) {
        val recyclerView: RecyclerView = holder.itemView.findViewById(R.id.workathon_card_list_view)
        // The filter keeps a homework only if its paper exists, is finished and has revised ==
        // false.
        val homeworks = if (revisionState == "unrevised") {
            workathon.homeworks.filter {
                val homeworkPaper = workathonerInfo.findHomeworkPaper(it.id)
                homeworkPaper != null && homeworkPaper.isFinished() && homeworkPaper.revised == false
            }
        } else {
            workathon.homeworks
        }
        // A fresh nested adapter is made on every bind, so each row's state is worked out against
        // this card's WorkathonerInfo.
        val adapter = HomeworkCardAdapter(homeworks) { homework, leftState, name, recordText ->
            bindHomeworkState(homework, context, name, leftState, workathonerInfo, recordText)
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Items of the nested adapter are the filtered CoursewareDetail list, so the cast
                // matches what was passed in.
                val item = adapter.getItem(position) as CoursewareDetail
                onClickChildItem.invoke(workathonerInfo, item)
            }
        })
    }

    override fun convert(holder: BaseViewHolder, workathonerInfo: WorkathonerInfo) {
        val item = workathonerInfo.workathon
        bindInfo(holder, item)
        bindRemark(holder, item)
        bindHomeworks(holder, item, workathonerInfo)
        bindDate(holder, item)
    }
}
