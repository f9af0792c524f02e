/*
 * Tells a student when their membership expires or has expired, and sets up a matching action
 * button. onSafeCreate picks one of three states from the current account: expired with personal
 * renewal possible, expired with renewal only through the school, or still active. The first and
 * last states open MemberInfoActivity. An intent extra read at creation decides whether leaving
 * with back plays a bottom slide animation.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import android.text.Html
import android.widget.Button
import android.widget.TextView
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.ui.student_me.MemberInfoActivity
import com.ll100.leaf.utils.DateFormatUtils
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import kotterknife.bindView

@ContentLayout(R.layout.activity_vip_achieve)
class StudentMemberExpiredActivity : AuthenticatedActivity() {
    val expirationTextView: TextView by bindView(R.id.vip_achieve_expiration_tv)
    val expirationBuyButton: Button by bindView(R.id.vip_achieve_expiration_buy)
    /**
     * Set only from the intentInBottomOutBottom extra and read in onBackPressed.
     */
    private var slideInFromBottom: Boolean = false

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setupWindowFlags()
        setToolbarTitle("")
        slideInFromBottom = intent.getBooleanExtra("intentInBottomOutBottom", false)
        val account = getCurrentAccount()
        if (account.isMemberExpired) {
            // Every branch needs studentExtra, and the date text also needs memberExpiredOn; the
            // !! operators throw NullPointerException if either is missing.
            val primaryClazz = account.studentExtra!!.primaryClazz
            // Personal renewal is offered when the student has no primary class or the account
            // permits personal purchase; otherwise the school has to apply.
            if (primaryClazz == null || account.allowPersonalPurchase()) {
                expirationTextView.text = Html.fromHtml("<font color=#A2A2A2>您的会员  </font> <font color=#F49B4E>"
                        + DateFormatUtils.formatDate(account.studentExtra!!.memberExpiredOn!!, DateFormatUtils.dateTimePattern)
                        + "</font>" + "<font color=#A2A2A2>已到期</font>" + "" + "<font color=#A2A2A2>请进行续费</font>")
                expirationBuyButton.text = "立即续费会员"
                expirationBuyButton.setOnClickListener {
                    startActivity(intentFor<MemberInfoActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                    // Passing 0 as the exit animation leaves this screen without an outgoing
                    // animation while MemberInfoActivity slides in from the right.
                    overridePendingTransition(R.anim.activity_slide_in_from_right, 0)
                }
            } else {
                expirationTextView.text = "如需会员功能，请联系学校进行团体申请"
                expirationTextView.setTextColor(ContextCompat.getColor(this, R.color.vip_gray))
                expirationBuyButton.text = ""
                // With the label cleared, the button only closes this screen.
                expirationBuyButton.setOnClickListener { finish() }
            }
        } else {
            expirationTextView.text = Html.fromHtml("<font color=#A2A2A2>会员到期时间为</font> <font color=#F49B4E>"
                    + DateFormatUtils.formatDate(account.studentExtra!!.memberExpiredOn!!, DateFormatUtils.dateTimePattern)
                    + "</font>")
            expirationBuyButton.text = "立即开通会员"
            expirationBuyButton.setOnClickListener {
                startActivity(intentFor<MemberInfoActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                overridePendingTransition(R.anim.activity_slide_in_from_right, 0)
            }
        }

    }

    override fun onBackPressed() {
        // overridePendingTransition must directly follow finish to replace that exit's animation;
        // without the flag, the default transition plays.
        finish()
        if (slideInFromBottom) {
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_slide_out_from_bottom)
        }
    }
}
