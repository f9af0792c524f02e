/*
 * Shows a single notice, marks it as read and lets a teacher open an editor for it. The notice is
 * taken from the "notice" intent extra when one is present, and otherwise fetched using the
 * "noticeId" extra. setNotice then fills the views, sends a mark-as-read request and adds an edit
 * menu action under certain conditions. Results return to the caller in two ways. On a back press,
 * the viewed notice's id is returned with NOTICE_REQUEST_CODE. When the editor returns code 104,
 * the edited notice is passed on and this screen finishes.
 */
package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountNotice
import com.ll100.leaf.client.MarkNoticeReadRequest
import com.ll100.leaf.model.ExpiringNotice
import com.ll100.leaf.model.Notice
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.teacher_clazz.EditNoticeActivity
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.UrlLauncher
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_broadcast_detail)
class NoticesDetailActivity : AuthenticatedActivity() {
    val publishedOnTextView by bindView<TextView>(R.id.broadcast_detail_date)
    val contentTextView by bindView<TextView>(R.id.broadcast_detail_content)
    val creatorName by bindView<TextView>(R.id.broadcast_detail_people)
    val gotoTextView by bindView<TextView>(R.id.notice_go_text)
    /**
     * Cached notice, set from the intent extra or by setNotice; onBackPressed reads it to decide
     * whether to return a result.
     */
    private var notice:ExpiringNotice? = null
    var clazz:UserProfile? = null
        private set
    /**
     * Stays 0 when the extra is missing; it is only used when no "notice" extra was passed.
     */
    private var noticeId:Long = 0
    /**
     * If a notice is already cached, it is emitted at once through Observable.just with no network
     * call; otherwise it is fetched by noticeId.
     */
    private fun loadNotice(): Observable<ExpiringNotice> {
        notice?.let {
            return Observable.just(it)
        }
        val req = AccountNotice()
        req.usePathNotice()
        req.setNoticeId(noticeId)
        // map { it } passes each value through unchanged.
        return request(req).map { it }
    }

    private fun setNotice(b: ExpiringNotice) {
        notice = b
        setToolbarTitle(b.title)
        publishedOnTextView.text = DateFormatUtils.formatDate(b.publishedAt, DateFormatUtils.datePattern)
        contentTextView.text = b.content
        creatorName.text = b.publisherName
        val url = b.url
        // The link row appears only for a non-blank url; a null or whitespace-only url hides it.
        if (!url.isNullOrBlank()) {
            gotoTextView.visibility = View.VISIBLE
            gotoTextView.setOnClickListener {
                UrlLauncher.openUrl(this, b.url!!)
            }
        } else {
            gotoTextView.visibility = View.GONE
        }

        // mark notice as read
        MarkNoticeReadRequest()
            .also {
                // The notice id comes from the loaded notice, so the request also works when the
                // screen was opened with only a noticeId.
                it.useMarkAsReadEndpoint()
                it.setNotice(b.id)
            }
            .let {
                // Sent without waiting for a reply; success is ignored and only errors are shown.
                request(it)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                    }, {
                        showError(it)
                    })
            }

        // The edit action needs all three conditions: a teacher account, a notice that has not
        // expired and a clazz extra. The editor is opened with code 104 so that onActivityResult
        // can recognise what it returns.
        if (getCurrentAccount().isTeacher) {
            if (!b.isExpired()) {
                if (clazz != null) {
                    setMenuAction("编辑", View.OnClickListener { _ ->
                        startActivityForResult(intentFor<EditNoticeActivity>("notice" to b, "clazz" to clazz), getResultCode())
                    })
                }
            }
        }

    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        // The extras must be read before loadNotice runs, because it chooses between the cache and
        // a request based on notice and noticeId.
        notice = intent.getSerializableExtra("notice") as ExpiringNotice?
        clazz = intent.getSerializableExtra("clazz") as UserProfile?
        noticeId = intent.getLongExtra("noticeId", 0)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // Lets long notice content scroll inside its TextView.
        contentTextView.movementMethod = ScrollingMovementMethod.getInstance()
        loadNotice().observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    setNotice(it)
                }, {
                    showError(it)
                })
    }

    /**
     * Reports which notice was viewed so the list can mark it read. This needs the notice to have
     * loaded; before that no result is set.
     */
    override fun onBackPressed() {
        notice?.let {
            val intent = Intent()
            intent.putExtra("noticeId", it.id)
            // NOTICE_REQUEST_CODE is used as the result code; NoticesListActivity checks for it
            // against resultCode.
            setResult(MainContainerFragment.NOTICE_REQUEST_CODE, intent)
        }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This compares the result code, not the request code, with 104; the editor is expected to
        // return 104 along with a "notice" extra.
        if (resultCode == NoticesDetailActivity.resultCode) {
            // edit から　戻ってきた場合
            val noticeInfo = data?.getSerializableExtra("notice") as Notice
            val intent = Intent()
            intent.putExtra("notice", noticeInfo)
            // Passes the edited Notice on to the caller with the same code 104, then finishes so
            // the caller can update its list.
            setResult(NoticesDetailActivity.resultCode, intent)
            finish()
        }
    }

    companion object {
        /**
         * Code 104 is used both as the request code for starting the editor and as the result code
         * passed back to the caller.
         */
        private val resultCode = 104
        fun getResultCode(): Int {
            return resultCode
        }
    }
}
