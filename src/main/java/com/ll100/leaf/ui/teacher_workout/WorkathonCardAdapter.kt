/*
 * Renders each WorkathonInfo as a teacher card with a header, a filtered nested homework list, an
 * optional remark and a date column. convert runs the four bind steps for each row. bindDate also
 * reads the previous item, so how a card looks depends on its neighbour. The overflow icon opens a
 * popup whose remove entry goes through a confirm dialog and a class-homework check. It then sends
 * an archive request, logs one tracking event per homework and removes the card from the adapter
 * data.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.base.BucketActivity
import com.ll100.leaf.client.WorkathonArchiveRequest
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.WorkathonInfo
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime

/**
 * filterType selects the nested list: "focusable" or "unconfirmed" apply filters, and any other
 * value, including null, shows every homework. onClickChildItem receives the parent assignment
 * together with the tapped homework.
 */
class WorkathonCardAdapter(
    workathonInfos: ArrayList<WorkathonInfo>,
    private val filterType: String?,
    val onClickChildItem: (Assignment, CoursewareDetail) -> Unit,
    val activity: BaseActivity
) :
    BaseQuickAdapter<WorkathonInfo, BaseViewHolder>(R.layout.teacher_workathon_card, workathonInfos) {

    private fun bindHeader(helper: BaseViewHolder, workathonInfo: WorkathonInfo) {
        val workathon = workathonInfo.workathon
        helper.setText(R.id.workathon_card_title, workathon.clazz.fullname)
        helper.setText(R.id.workathon_card_assigner_name, workathon.assignerName)
        helper.setText(R.id.workathon_card_subject, workathon.subjectName)
        val moreOP = helper.itemView.findViewById<ImageView>(R.id.more_event)
        moreOP.visibility = View.VISIBLE
        moreOP.setOnClickListener { showPopupMenu(it, workathonInfo) }
    }

    private fun bindHomeworks(helper: BaseViewHolder, workathon: Assignment, workathonInfo: WorkathonInfo) {
        val recyclerView = helper.itemView.findViewById<RecyclerView>(R.id.workathon_card_list_view)
        val homeworkStatsMapping = workathonInfo.homeworkStatsMapping
        // Homeworks with no entry in homeworkStatsMapping count as 0 confirmed under "focusable",
        // and are excluded under "unconfirmed".
        val homeworks = when (filterType) {
            "focusable" -> {
                // Drops a homework only when its deadline is not after now and the confirmed count
                // has reached workathonersCount. For example, with a past deadline and 30
                // workathoners, 30 confirmed is dropped but 29 confirmed is kept. A future
                // deadline always keeps it.
                workathon.homeworks.filter {
                    val stats = homeworkStatsMapping[it.id]
                    // 保留还没截止，或者 confirmedHomeworkPapersCount < workathonersCount 的作业
                    val focusable = !workathon.deadlineAt.after(Date()) &&
                            (stats?.confirmedHomeworkPapersCount ?: 0) >= workathon.workathonersCount
                    !focusable
                }
            }
            "unconfirmed" -> {
                // 已完成但还没确认的作业，finished > confirmed
                workathon.homeworks.filter { homeworkStatsMapping[it.id]?.let {
                        // For example, 5 finished and 3 confirmed is kept; 3 finished and 3
                        // confirmed is dropped.
                        it.finishedHomeworkPapersCount > it.confirmedHomeworkPapersCount } ?: false }
            }
            else -> workathon.homeworks
        }

        // A fresh nested adapter and layout manager are attached on every bind, so a recycled card
        // never shows the previous row's homeworks.
        val adapter = HomeworkListAdapter(homeworks, workathon, homeworkStatsMapping, filterType)

        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // position is taken from the nested adapter, so the item is a homework of this card's
        // filtered list.
        adapter.setOnItemClickListener { _, _, position ->
            val homework = adapter.getItem(position) as CoursewareDetail
            this.onClickChildItem.invoke(workathon, homework)
        }
    }

    private fun bindDate(helper: BaseViewHolder, workathon: Assignment) {
        val time = DateTime(workathon.publishedAt)
        val dateLayout = helper.itemView.findViewById<LinearLayout>(R.id.date_layout)
        val dividerView = helper.itemView.findViewById<View>(R.id.divider_view)
        val paddingView = helper.itemView.findViewById<View>(R.id.padding_view)
        val dateYearTextView = helper.itemView.findViewById<TextView>(R.id.date_year_text_view)
        val dateMonthTextView = helper.itemView.findViewById<TextView>(R.id.date_mouth_text_view)
        val dateTextView = helper.itemView.findViewById<TextView>(R.id.date_text_view)

        // If the publish year differs from now, the card shows the year and the month name. Within
        // the same year, the short weekday is shown when the week-of-weekyear matches now, and the
        // month name otherwise.
        dateTextView.text = time.dayOfMonth.toString()
        if (time.year != DateTime.now().year) {
            dateYearTextView.visibility = View.VISIBLE
            dateYearTextView.text = time.year.toString()
            dateMonthTextView.text = time.monthOfYear().getAsText(Locale.CHINESE)
        } else {
            dateYearTextView.visibility = View.GONE
            if (time.weekOfWeekyear() == DateTime.now().weekOfWeekyear())
                dateMonthTextView.text = time.dayOfWeek().getAsShortText(Locale.CHINESE)
            else
                dateMonthTextView.text = time.monthOfYear().getAsText(Locale.CHINESE)
        }
        // The first row always shows its date and padding with no divider. Later rows compare
        // their formatted publish date with the row above.
        if (helper.layoutPosition != 0) {
            val prePosition = helper.layoutPosition - 1
            // getItem is nullable; the !! throws if the previous position has no item.
            val lastInfo = getItem(prePosition)
            if (DateFormatUtils.formatDate(lastInfo!!.workathon.publishedAt, DateFormatUtils.datePattern) ==
                DateFormatUtils.formatDate(workathon.publishedAt, DateFormatUtils.datePattern)
            ) {
                // INVISIBLE rather than GONE keeps the date column's width, so cards sharing one
                // date stay aligned under the first of them.
                dateLayout.visibility = View.INVISIBLE
                dividerView.visibility = View.GONE
            } else {
                dateLayout.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
            }
            paddingView.visibility = View.GONE
        } else {
            dateLayout.visibility = View.VISIBLE
            dividerView.visibility = View.GONE
            paddingView.visibility = View.VISIBLE
        }
    }

    private fun bindRemark(helper: BaseViewHolder, workathon: Assignment) {
        val remark = workathon.remark
        val remarkText = helper.itemView.findViewById<TextView>(R.id.workathon_card_remark)
        val remarkLinear = helper.itemView.findViewById<LinearLayout>(R.id.workathon_card_remark_linear)

        // A null or empty remark hides the whole remark row; otherwise the row is shown with a
        // fixed prefix before the text.
        if (remark == null || remark.isEmpty()) {
            remarkLinear.visibility = View.GONE
        } else {
            remarkText.text = "(备注)  ".plus(remark)
            remarkLinear.visibility = View.VISIBLE
        }
    }

    fun showPopupMenu(it: View, workathonInfo: WorkathonInfo) {
        val popupMenu = PopupMenu(activity, it)
        popupMenu.menuInflater.inflate(R.menu.remove_menu, popupMenu.menu)
        popupMenu.show()
        val workathon = workathonInfo.workathon
        // Each popup gets its own listener bound to this card's assignment and info, so removal
        // acts on the card that was tapped.
        popupMenu.setOnMenuItemClickListener(WorkathonMenuItemListener(workathon, workathonInfo))
    }

    /**
     * Order of binds: header, homeworks, remark, date. Each reads only the given WorkathonInfo,
     * except bindDate, which also reads the previous item.
     */
    override fun convert(helper: BaseViewHolder, workathonInfo: WorkathonInfo) {
        val workathon = workathonInfo.workathon

        bindHeader(helper, workathonInfo)
        bindHomeworks(helper, workathon, workathonInfo)
        bindRemark(helper, workathon)
        bindDate(helper, workathon)
    }

    /**
     * Only sends a tracking event per homework with its assignment, class and schoolbook. It
     * removes nothing from data itself.
     */
    fun deleteHomeworks(workathon: Assignment) {
        for (homework in workathon.homeworks) {
            activity.mixpanel.trackEventWithProps(
                "老师删除作业项",
                workathon,
                homework,
                workathon.clazz,
                homework.schoolbook
            )
        }
    }

    inner class WorkathonMenuItemListener(val workathon: Assignment, val workathonInfo: WorkathonInfo) : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            if (item.itemId == R.id.remove) {
                val title = "提示"
                val section = "请确认是否要将作业删除"
                activity.createConfirmObservable(title, section, "确认", "取消")
                    .subscribe(DeleteConfirmConsumer(), DeleteErrorConsumer())
            }
            // Returns true for every item, so the menu treats any click as handled.
            return true
        }

        inner class DeleteErrorConsumer : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                // Errors that CountdownTimer.isCancellation classifies as cancellation are dropped
                // silently; all other errors are shown.
                if (!CountdownTimer.isCancellation(throwable)) {
                    activity.showError(throwable)
                }
            }
        }

        inner class DeleteConfirmConsumer : Consumer<Int> {
            /**
             * The emitted value is ignored: any emission is treated as confirmation.
             */
            override fun accept(confirm: Int?) {
                // An empty homework list passes this check. A list with any homework whose
                // isClazzHomework is false stops here with an alert, and no request is sent.
                if (workathon.homeworks.isNotEmpty() && !workathon.homeworks.all { it.isClazzHomework }) {
                    activity.showAlertDialog("无法删除系统生成的作业")
                    return
                }
                val vc: BucketActivity = activity
                val request = WorkathonArchiveRequest()
                // setPath is called before setWorkathon sets the assignment id on the request.
                request.setPath()
                request.setWorkathon(workathon.id)
                // Results are observed on the main thread because the success consumer changes
                // adapter data and notifies the RecyclerView.
                vc.request(request)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(DeleteSuccessConsumer(), FunctionConsumer(activity::showError))
            }

            inner class DeleteSuccessConsumer : Consumer<String?> {
                /**
                 * The response string is not used; any success triggers removal.
                 */
                override fun accept(boolean: String?) {
                    deleteHomeworks(workathon)
                    // The index is read before remove, while the item is still in data.
                    val position = data.indexOf(workathonInfo)
                    data.remove(workathonInfo)
                    notifyItemRemoved(position)
                    // A full refresh rebinds every row, so the row that followed the removed card
                    // recomputes its date visibility against its new previous item.
                    notifyDataSetChanged()
                }
            }
        }
    }
}
