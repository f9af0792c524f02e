/*
 * A dialog that cannot be cancelled and asks the user to accept a privacy article. onCreate hides
 * the summary, disables agree and calls loadContent, which uses the constructor's article or
 * requests the "privacy" page. On success bindContent enables agree and builds a heading whose
 * tappable title opens PageActivity. On failure a tappable retry span calls loadContent again.
 * Ignoring asks for confirmation and can quit the app.
 */
package com.ll100.leaf.ui.others

import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.CommonPageRequest
import com.ll100.leaf.model.Article
import com.ll100.leaf.utils.ColorUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import com.ll100.bang_math.R
import org.jetbrains.anko.intentFor

class PrivacyDialog : AlertDialog {

    /**
     * Starts as the constructor's article, possibly null. bindContent overwrites it, so later
     * reloads reuse it without another request.
     */
    private var page: Article?
    val activity: BaseActivity
    /**
     * These views are looked up in the dialog layout, so they are usable only after onCreate has
     * set it.
     */
    val contentHeadTextView: TextView by bindView(R.id.wechat_content)
    val ignoreButton: TextView by bindView(R.id.ignore_button)
    val agreeButton: MaterialButton by bindView(R.id.privacy_agree_button)
    val privacySummaryTextView: TextView by bindView(R.id.privacy_summary)

    constructor(activity: BaseActivity, page: Article?) : super(activity) {
        this.activity = activity
        this.page = page
    }

    /**
     * The hint color greys the button out, so it looks unavailable until content has loaded.
     */
    private fun disableAgreeButton() {
        agreeButton.isEnabled = false
        agreeButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.text_color_hint))
    }

    private fun enableAgreeButton() {
        agreeButton.isEnabled = true
        agreeButton.setBackgroundColor(ColorUtils.getPrimaryColor(activity))
    }

    /**
     * Waits 500 ms on the calling thread's looper, then finishes every activity in this task's
     * affinity and ends the process with status 0.
     */
    private fun exitApp() {
        Handler().postDelayed({
            activity.finishAffinity()
            System.exit(0)
        }, 500)
    }

    private fun bindContent(article: Article) {
        this.page = article

        enableAgreeButton()
        agreeButton.setOnClickListener {
            // Stores the accepted article's revision in the session before closing the dialog.
            activity.session.acceptPrivacyRevision.set(article.revision)
            dismiss()
        }

        val headingPrefix = "感谢您对「${context.resources.getString(R.string.app_name)}」一直以来的信任!\n我们依据最新的监管要求更新了"
        val headingText = SpannableStringBuilder(headingPrefix)
        val headingLink = SpannableString("《${article.title}》")
        val headingLinkColor = ContextCompat.getColor(activity, R.color.student_theme)
        // Both spans cover the whole bracketed title, so all of it is colored and clickable.
        // EXCLUSIVE_EXCLUSIVE keeps text appended afterwards outside the spans.
        headingLink.setSpan(ForegroundColorSpan(headingLinkColor), 0, headingLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        headingLink.setSpan(ActivityLinkSpan(activity), 0, headingLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        headingText.append(headingLink)
        headingText.append(", 特向您说明如下：")
        contentHeadTextView.text = headingText

        privacySummaryTextView.visibility = View.VISIBLE
        // A null summary falls back to a prompt naming the title. For example, a title X gives a
        // prompt to click 《X》.
        privacySummaryTextView.text = article.summary ?: "请点击《${article.title}》查看详情"
    }

    private fun loadPrivacyPage(): Observable<Article> {
        // Requests the "privacy" page only when no article is stored, the same fallback
        // PageActivity uses.
        return page?.let { Observable.just(it) } ?: activity.request(CommonPageRequest().apply {
            usePath()
            setSlug("privacy")
        })
    }

    private fun loadContent() {
        // This placeholder stays until either the content or the retry text replaces it.
        contentHeadTextView.text = "正在加载，请稍后...."
        loadPrivacyPage()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action {
                    // Runs on both success and error, so the activity's current dialog is always
                    // dismissed.
                    activity.dismissCurrentDialog()
                }).subscribe(Consumer { page ->
                    bindContent(page)
                }, Consumer {
                    // Disabling again on error means a failed reload never leaves agree enabled
                    // from an earlier success.
                    disableAgreeButton()
                    val headingText = SpannableStringBuilder("加载失败....  ")
                    val headingLink = SpannableString("重试")
                    val headingLinkColor = ContextCompat.getColor(activity, R.color.student_theme)
                    headingLink.setSpan(ForegroundColorSpan(headingLinkColor), 0, headingLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    headingLink.setSpan(RetrySpan(), 0, headingLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    headingText.append(headingLink)
                    contentHeadTextView.text = headingText
                    // Hidden so a summary from an earlier load does not appear under the error
                    // text.
                    privacySummaryTextView.visibility = View.GONE
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy)
        // Back presses and outside taps cannot close it. Only agreeing or exiting the app ends it.
        setCancelable(false)

        // The ClickableSpans in the heading respond to taps only with LinkMovementMethod set.
        contentHeadTextView.movementMethod = LinkMovementMethod.getInstance()

        ignoreButton.setOnClickListener {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("温馨提示")
            builder.setCancelable(false)
            builder.setMessage("若您不同意本隐私权政策, 很遗憾我们将无法为您提供服务。")
            builder.setPositiveButton("退出应用") { _, _ ->
                exitApp()
            }
            // Closes only the confirmation and leaves the privacy dialog showing.
            builder.setNegativeButton("再次查看") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }

        privacySummaryTextView.visibility = View.GONE

        // Agree stays disabled until bindContent has an article whose revision it can store.
        disableAgreeButton()
        loadContent()
    }

    inner class RetrySpan : ClickableSpan() {
        override fun onClick(widget: View) {
            // Runs the request again, unless an article was stored before.
            loadContent()
        }
    }

    inner class ActivityLinkSpan(private val activity: BaseActivity) : ClickableSpan() {
        override fun onClick(widget: View) {
            // Starts PageActivity with no "page" extra, so that activity requests the privacy page
            // itself.
            activity.startActivity(activity.intentFor<PageActivity>())
        }
    }
}
