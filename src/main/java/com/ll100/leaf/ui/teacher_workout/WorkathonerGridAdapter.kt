/*
 * Fills a grid with one cell per student for a homework, showing the name, a score, grade or
 * status text, the time spent, status badges and a rank number. For each position, getView builds
 * a cell and looks up the student's record by matching workathonerId to the student id. It then
 * picks the text from the record state, the class score setting and the current sort type. The
 * setters only replace the records, the sort type or the total score and do not call
 * notifyDataSetChanged. Because each cell is built new on every call, state left from an earlier
 * cell never carries over.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.DateFormatUtils
import java.math.BigDecimal
import java.util.HashMap

class WorkathonerGridAdapter(private val workathoners: List<ClassStudent>?,
                             context: Context,
                             private var homework: CoursewareDetail,
                             private var records: List<HomeworkPaperStatistic>?,
                             private var standard: RankMode,
                             private var totalScore: BigDecimal,
                             private var sortedWorkathonersMapping: HashMap<Long, Int>,
                             val onClickRecord: ((HomeworkPaperStatistic) -> Unit)?
) : BaseAdapter(){

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Null by default, which sends the text choice in getView to the percent branch.
     */
    private var sortType: String? = null

    fun setRecords(records: List<HomeworkPaperStatistic>?) {
        this.records = records
    }

    fun setSortType(sortType: String?){
        this.sortType =sortType
    }

    fun setTotalScore(score: BigDecimal){
        this.totalScore = score
    }

    override fun getItem(position: Int): ClassStudent {
        // The list is asserted non-null, so a null list makes this and getCount throw.
        return workathoners!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return  workathoners!!.size
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // A new cell is inflated on every call and the recycled view argument is ignored, so every
        // visibility starts from the layout's defaults.
        val convertView = inflater.inflate(R.layout.workathoners_grid_item, null)
        val workathonerViewHolder = WorkathonerViewHolder(
                convertView.findViewById(R.id.workathoner_item_name),
                convertView.findViewById(R.id.workathoner_item_score),
                convertView.findViewById(R.id.workathoner_item_finishedTime),
                convertView.findViewById(R.id.workathoner_item_overdue),
                convertView.findViewById(R.id.workathoner_item_check_status),
                convertView.findViewById(R.id.workathoner_item_ranking_text),
                convertView.findViewById(R.id.workathoner_item_revisal),
                convertView.findViewById(R.id.workathoner_submit_repeatedly))

        convertView.tag = workathonerViewHolder

        val workathoner = workathoners!![position]
        workathonerViewHolder.getItemName().text = workathoner.student.name
        // No matching record, or one without finishedAt, falls to the "not completed" text with
        // "-:--" as time.
        val record = records?.find { record -> record.workathonerId == workathoner.id }
        if (record?.finishedAt != null) {
            // A score is shown only if it exists and the homework allows published class scores;
            // otherwise the cell reads "completed".
            if (record.score != null && homework.isAllowClazzPublishedScore) {
                val score = record.score
                // The ratio from AccuracyFormatter.scoreRatio is scaled by 100 and rounded half up
                // to one decimal, e.g. 0.8765 becomes 87.65 and then 87.7; the grade branches use
                // this value.
                val accuracy = AccuracyFormatter.scoreRatio(score!!, totalScore).multiply(BigDecimal(100))
                val result = accuracy.setScale(1, BigDecimal.ROUND_HALF_UP)
                workathonerViewHolder.getItemFinished().textSize = 20f
                // "score" shows the raw score with a half-size unit; "shanghai_rank" and "rank"
                // show the grade under the given standard; any other sort type, null included,
                // uses RankMode.percent whatever the standard is.
                workathonerViewHolder.getItemFinished().text = when (sortType) {
                    "score" -> {
                        val spannable = SpannableStringBuilder()
                        spannable.append(score!!.toString())
                        val dpSpan = SpannableString(" 分")
                        dpSpan.setSpan(RelativeSizeSpan(0.5f), 0, dpSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) // 0.5f 为字号大小为默认字号大小的0.5倍
                        spannable.append(dpSpan)
                        spannable
                    }
                    "shanghai_rank", "rank" -> {
                        val spannable = SpannableStringBuilder()
                        spannable.append(AccuracyFormatter.buildSuperscriptSpan(AccuracyFormatter.toGrade(result, standard)))
                        val dpSpan = SpannableString(" 等级")
                        dpSpan.setSpan(RelativeSizeSpan(0.5f), 0, dpSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) // 0.5f 为字号大小为默认字号大小的0.5倍
                        spannable.append(dpSpan)
                        spannable
                    }
                    else -> {
                        val percent = RankMode.percent
                        val scoreText = AccuracyFormatter.buildScoreText(percent, AccuracyFormatter.toGrade(result, percent))
                        scoreText
                    }
                }
            } else {
                workathonerViewHolder.getItemFinished().textSize = 17f
                workathonerViewHolder.getItemFinished().text = "已完成"
            }
            workathonerViewHolder.getFinishedTime().text = DateFormatUtils.formatMinuteSecond(record.spentTime)
        } else {
            workathonerViewHolder.getFinishedTime().text = "-:--"
            workathonerViewHolder.getItemFinished().textSize = 17f
            workathonerViewHolder.getItemFinished().text = "未完成"
        }

        // This second block tests isFinished() rather than finishedAt, and it hides the badges
        // when there is no record or it is not finished.
        if (record != null && record.isFinished()) {
            // 已完成
            if (record.overdue) {
                workathonerViewHolder.getOverdue().visibility = View.VISIBLE
            } else {
                workathonerViewHolder.getOverdue().visibility = View.GONE
            }

            // An unconfirmed record shows the check badge and hides the overdue badge set just
            // above, so these two steps must stay in this order.
            if (!record.isConfirmed()) {
                workathonerViewHolder.getCheckStatus().visibility = View.VISIBLE
                workathonerViewHolder.getOverdue().visibility = View.GONE
            } else {
                workathonerViewHolder.getCheckStatus().visibility = View.GONE
            }

            if (record.revised == true) {
                workathonerViewHolder.getRevised().visibility = View.VISIBLE
            } else {
                workathonerViewHolder.getRevised().visibility = View.GONE
            }

            // Shown only when the record has more than one submission.
            if (record.submissionCount > 1) {
                workathonerViewHolder.getRepeatedly().visibility = View.VISIBLE
            } else {
                workathonerViewHolder.getRepeatedly().visibility = View.GONE
            }

            // Runs after the score text is set, so a positive processedCount replaces any score or
            // grade with "processing".
            if (record.processedCount > 0) {
                workathonerViewHolder.getItemFinished().textSize = 17f
                workathonerViewHolder.getItemFinished().text = "处理中"
            }
        } else {
            // 未完成
            workathonerViewHolder.getOverdue().visibility = View.GONE
            workathonerViewHolder.getCheckStatus().visibility = View.GONE
            workathonerViewHolder.getRevised().visibility = View.GONE
        }

        // Taps on missing or unfinished records do nothing, and a null onClickRecord is skipped.
        convertView.setOnClickListener {
            if (record != null && record.isFinished()) {
                onClickRecord?.invoke(record)
            }
        }

        // The rank comes from the mapping by student id; a student not in the mapping gets an
        // empty string.
        workathonerViewHolder.getRanking().text = (sortedWorkathonersMapping[workathoner.id] ?: "").toString()

        return convertView
    }

    /**
     * Holds the eight views found in one cell, and each getter returns one of them as it is.
     */
    inner class WorkathonerViewHolder(private val itemNameTextView: TextView,
                                private val itemFinishedTextView: TextView,
                                private val finishedTimeTextView: TextView,
                                private val overdueHomework: TextView,
                                private val checkStatus: TextView,
                                private val rankingTextView: TextView,
                                private val revisedIcon: TextView,
                                private val repeatedlyIcon: TextView){

        fun getItemName() = itemNameTextView

        fun getItemFinished() = itemFinishedTextView

        fun getFinishedTime() = finishedTimeTextView

        fun getOverdue() = overdueHomework

        fun getCheckStatus() = checkStatus

        fun getRanking() = rankingTextView

        fun getRevised() = revisedIcon

        fun getRepeatedly() = repeatedlyIcon

    }

}
