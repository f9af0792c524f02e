/*
 * Shows a teacher's cart coursewares as list rows and runs the actions for each row. convert fills
 * a row with the name, grouping, question count and score or a reading label, the creator and the
 * creation date. Tapping a row opens a two-choice dialog to assign or preview the courseware. The
 * overflow icon opens a popup menu to delete, toggle public sharing or publish. Server calls go
 * through userBaseActivity.request with a progress dialog, and a successful delete posts
 * CartDeleteEvent instead of editing this list.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.DeleteTestPaperRequest
import com.ll100.leaf.client.FetchTeacherTestPaperInfo
import com.ll100.leaf.client.TestPaperInterpretationLookupRequest
import com.ll100.leaf.client.TestPaperUpdateRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.User2
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.ViewMode
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import java.io.Serializable

class CartCoursewareAdapter(coursewares: List<Courseware>, val userBaseActivity: AuthenticatedActivity, private val account: User2, val teachership: Teachership) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.cart_testpaper_list_item, coursewares) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware) {
        val item = holder.itemView

        var text = item.findViewById<TextView>(R.id.title)
        text.text = courseware.name

        var publisherName = item.findViewById<TextView>(R.id.publisher_name)
        var publisherGrade = item.findViewById<TextView>(R.id.testpaper_grade_name)
        // A null grouping shows the same unknown text that the creator and date fields use.
        publisherGrade.text = courseware.grouping ?: "未知"
        var publisherCount = item.findViewById<TextView>(R.id.publisher_count)

        if (courseware is TestPaper) {
            // Only TestPaper has a count and score, so 12 questions worth 100 points render as
            // "12题 (100分)"; any other courseware is labelled as reading material.
            publisherCount.text = "${courseware.questionsCount}题 (${courseware.totalScore}分)"
            publisherName.text = "组卷人: ${courseware.creatorName ?: "未知"}"
        } else {
            publisherCount.text = "阅读课件"
            publisherName.text = "创建人: ${courseware.creatorName ?: "未知"}"
        }

        var publisherTime = item.findViewById<TextView>(R.id.publisher_time)
        // The date is formatted with DateFormatUtils.datePattern; a null createdAt falls through
        // to the unknown text.
        if (courseware.createdAt != null) {
            publisherTime.text = "创建时间: ${DateFormatUtils.formatDate(courseware.createdAt!!, DateFormatUtils.datePattern)}"
        } else {
            publisherTime.text = "创建时间: 未知"
        }

        var more_event = item.findViewById<ImageView>(R.id.more_event)
        more_event.setOnClickListener { view ->
            showMoreMenu(view, courseware)
        }


        // The listener keeps both the adapter and this row's courseware, so the dialog it opens
        // can reach the activity, the teachership and openCourseware.
        item.setOnClickListener(CoursewareItemClickListener(this, courseware))
    }

    /**
     * Handles a row tap by offering assignment or preview in a plain item dialog.
     */
    class CoursewareItemClickListener (private val adapter: CartCoursewareAdapter, private val courseware: Courseware) : View.OnClickListener {
        override fun onClick(view: View) {
            AlertDialog.Builder(adapter.userBaseActivity)
                    .setItems(arrayOf("布置作业", "预览课件"), DialogChoiceListener(this))
                    .show()
        }

        class DialogChoiceListener(private val item: CoursewareItemClickListener) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // Item index 0 is the assign choice; any other index previews.
                if (i == 0) {
                    // Opens ClazzListActivity with a one-element CoursewareRef list, cast to
                    // Serializable so it fits in the intent extras, plus the teachership's subject
                    // id; the publish menu item builds the same intent.
                    item.adapter.userBaseActivity.startActivity(AnkoInternals.createIntent(
                            item.adapter.userBaseActivity,
                            ClazzListActivity::class.java,
                            arrayOf(
                                    "choseCoursewares" to (listOf(CoursewareRef(item.courseware, null, item.courseware.suggestedSchoolbookId, null)) as Serializable),
                                    "subjectId" to item.adapter.teachership.subjectId
                            )
                    ))
                } else {
                    // A nested class may call the outer class's private openCourseware.
                    item.adapter.openCourseware(item.courseware)
                }
            }
        }
    }


    fun showMoreMenu ( view: View, courseware: Courseware){

        var popup = PopupMenu(mContext, view)
        popup.menuInflater.inflate(R.menu.cart_more_event_owner, popup.menu)
        // The public item's title shows the opposite of the current shared flag, which is read
        // fresh each time the menu opens.
        var shard_item = popup.menu.findItem(R.id.cart_public)

        if (courseware.shared) {
            shard_item.title = "取消公开组题"
        } else {
            shard_item.title = "公开组题"
        }

        // Only the creator may delete or change sharing, so other users keep just the remaining
        // menu items.
        if (account.userId != courseware.creatorId) {
            popup.menu.findItem(R.id.cart_public).isVisible = false
            popup.menu.findItem(R.id.cart_remove).isVisible = false
        }

        popup.show()
        popup.setOnMenuItemClickListener {
            if (it.itemId == R.id.cart_remove) {
                // After confirmation the delete request runs, the progress dialog closes on
                // success or error, and a success reaches EventPostConsumer.
                showConfirmDialog("是否删除组题") {
                    userBaseActivity.showProgress("正在删除, 请稍后...")

                    DeleteTestPaperRequest()
                            .apply {
                                setPath()
                                setTestPaperId(courseware)
                            }
                            .let { userBaseActivity.request(it) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .doAfterTerminate { userBaseActivity.dismissCurrentDialog() }
                            .subscribe(EventPostConsumer,
                                    Consumer<Throwable> { userBaseActivity.showError(it) })
                }
            }
            else if (it.itemId == R.id.cart_public) {
                val msgText = if (courseware.shared) "是否取消公开组题" else "是否公开组题"
                showConfirmDialog(msgText) {
                    userBaseActivity.showProgress("正在处理, 请稍后...")

                    TestPaperUpdateRequest()
                            .apply {
                                setStorehousePath()
                                setTestPaperId(courseware)
                                // Requests the opposite of the current flag, then copies the
                                // server's returned value back into courseware.shared so the next
                                // menu title matches it.
                                setShared(!courseware.shared)
                            }
                            .let { userBaseActivity.request(it) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .doAfterTerminate { userBaseActivity.dismissCurrentDialog() }
                            .subscribe(Consumer<TestPaper> { testPaper ->
                                courseware.shared = testPaper.shared
                            }, Consumer<Throwable> { userBaseActivity.showError(it) })
                }
            }
            else if (it.itemId == R.id.cart_publish) {
                userBaseActivity.startActivity(AnkoInternals.createIntent(
                        userBaseActivity,
                        ClazzListActivity::class.java,
                        arrayOf(
                                "choseCoursewares" to (listOf(CoursewareRef(courseware, null, courseware.suggestedSchoolbookId, null)) as Serializable),
                                "subjectId" to teachership.subjectId
                        )
                ))
            }

            // Returning true marks every menu click as handled.
            true
        }

    }

    /**
     * The dialog can't be cancelled, so it closes only through a button; action runs only on the
     * positive one.
     */
    fun showConfirmDialog(title: String, action: () -> Unit ) {
        val builder = AlertDialog.Builder(userBaseActivity)
        builder.setCancelable(false)
        builder.setMessage(title)
        builder.setPositiveButton("确定") { _, _ -> action() }
        builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    private fun openCourseware(courseware: Courseware) {
        // A MediaContent4 is saved into a new bucket under "reference" and handed to
        // ReferenceActivity through the bucket's intent pairs.
        if (courseware is MediaContent4) {
            val bucket = userBaseActivity.bucketStore.createBucket()
            bucket.save("reference", courseware)
            userBaseActivity.startActivity(
                    AnkoInternals.createIntent(userBaseActivity, ReferenceActivity::class.java, bucket.toPairs()))
        }

        if (courseware is TestPaper) {
            userBaseActivity.showProgress("正在加载数据")

            // zip waits until both the interpretation and the paper info have arrived, then opens
            // the preview page with them; the returned string is ignored and the success consumer
            // only closes the progress dialog.
            Observable.zip(requestInterpretation(courseware), requestTestPaperInfo(courseware), BiFunction<Interpretation, TestPaperContext, Any> { interpretation, testPaperInfo ->
                userBaseActivity.startActivity(AnkoInternals.createIntent(userBaseActivity, TestPaperPageActivity::class.java, arrayOf(
                        "testPaperInfo" to testPaperInfo,
                        "mode" to ViewMode.preview,
                        "interpretation" to interpretation
                )))

                ""
            }).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Any> { userBaseActivity.dismissCurrentDialog() }, Consumer<Throwable> { userBaseActivity.showError(it) })
        }
    }

    /**
     * Both lookups are keyed by the courseware's token, not its id.
     */
    private fun requestInterpretation(courseware: Courseware): Observable<Interpretation> {
        return TestPaperInterpretationLookupRequest().apply {
            setEndpoint()
            putToken(courseware.token)
        }.let {
            userBaseActivity.request(it)
        }
    }

    fun requestTestPaperInfo(courseware: Courseware): Observable<TestPaperContext> {
        return FetchTeacherTestPaperInfo().apply {
            resolvePath()
            setToken(courseware.token)
        }.let {
            userBaseActivity.request(it)
        }
    }

    /**
     * The companion object is itself the delete-success consumer; it ignores the response string
     * and only posts CartDeleteEvent.
     */
    companion object EventPostConsumer : Consumer<String> {
        override fun accept(t: String) {
            EventBus.getDefault().post(CartDeleteEvent())
        }
    }
}
