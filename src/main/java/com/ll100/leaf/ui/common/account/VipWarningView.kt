/*
 * Shows a warning bar about a feature or score details being unavailable, with a tappable "learn
 * why" link. Both show methods make the view visible and pass their fixed texts to setupWarning.
 * setupWarning sets the texts and attaches a listener that opens an AccountReminderDialog with the
 * account, settings and ticket code. Calling setupWarning directly does not change visibility.
 */
package com.ll100.leaf.ui.common.account

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AppConfig
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.User2
import kotterknife.bindView

class VipWarningView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    val  warningTitleTextView: TextView by bindView(R.id.vip_warning_title)

    val warningTouchTextView: TextView by bindView(R.id.vip_warning_touch)

    val dividerView: View by bindView(R.id.divider_view)

    /**
     * The layout is inflated into this view so that the lazily bound child views exist when they
     * are first read.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.vip_warning, this)
    }

    fun showUnavailable(account: User2, settings: AppConfig, ticketCode: String?, baseActivity: AuthenticatedActivity) {
        visibility = View.VISIBLE
        val message = "该功能无法使用"
        val actionTitle = "了解原因 >"

        setupWarning(message, actionTitle, settings, account, ticketCode, baseActivity)
    }

    fun showScoreUnavailable(account: User2, settings: AppConfig, ticketCode: String?, baseActivity: AuthenticatedActivity) {
        visibility = View.VISIBLE
        val message = "无法查看分数详情"
        val actionTitle = "了解原因 >"

        setupWarning(message, actionTitle, settings, account, ticketCode, baseActivity)
    }

    /**
     * Each call attaches a new listener that holds the latest arguments, so the dialog always
     * reflects the most recent setup.
     */
    fun setupWarning(title: String, actionTitle: String, settings: AppConfig, account: User2, ticketCode: String?, baseActivity: AuthenticatedActivity) {
        warningTitleTextView.text = title
        warningTouchTextView.text = actionTitle

        warningTouchTextView.setOnClickListener(WarningClickListener(baseActivity, settings, account, ticketCode))
    }

    /**
     * The listener holds the activity and data until the dialog is opened, and builds a new dialog
     * on each tap.
     */
    private class WarningClickListener(val baseActivity: AuthenticatedActivity, val settings: AppConfig, val account: User2, val ticketCode: String?): View.OnClickListener {
        override fun onClick(v: View?) {
            AccountReminderDialog(baseActivity, settings, account, ticketCode).show()
        }
    }
}
