package com.ll100.leaf.ui.common.widget

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountNoticeHeadInfos
import com.ll100.leaf.client.MarkNoticeReadRequest
import com.ll100.leaf.model.Notice
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor
import java.text.SimpleDateFormat

/**
 * Pops up the newest unread modal notice when a main screen opens. "查看详情" opens the notice
 * page, which marks it read; "知道了" marks it read here, so it is not shown again.
 */
class NoticeDialog(val activity: AuthenticatedActivity, val notice: Notice) : AlertDialog(activity) {

    init {
        setCancelable(false)
        setTitle(notice.title)
        val publishedAt = SimpleDateFormat("yyyy-MM-dd").format(notice.publishedAt)
        setMessage("${notice.categoryText}  ${notice.publisherName}  $publishedAt")
        setButton(DialogInterface.BUTTON_POSITIVE, "查看详情") { _, _ ->
            activity.startActivity(activity.intentFor<NoticesDetailActivity>("noticeId" to notice.id))
        }
        setButton(DialogInterface.BUTTON_NEGATIVE, "知道了") { _, _ ->
            markRead(activity, notice)
        }
    }

    companion object {

        fun show(activity: AuthenticatedActivity) {
            val request = AccountNoticeHeadInfos().apply {
                usePathNoticeHeadInfos()
                filterAvailable()
                setModal()
                setUnreaded()
                addChannels()
                setLimit(1)
            }
            // Failures are silent: a missing popup must not get in the way of the main screen.
            activity.request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ receipts ->
                    val receipt = receipts.firstOrNull { !it.readed } ?: return@subscribe
                    if (!activity.isFinishingOrDestroyed()) {
                        NoticeDialog(activity, receipt.noticeHead).show()
                    }
                }, { })
        }

        private fun markRead(activity: AuthenticatedActivity, notice: Notice) {
            val request = MarkNoticeReadRequest().setNotice(notice.id).useMarkAsReadEndpoint()
            activity.request(request).subscribe({ }, { })
        }
    }
}
