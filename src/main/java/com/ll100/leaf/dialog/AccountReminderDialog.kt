/*
 * Dialog that either offers to notify the student's parent or reports the feature as unavailable.
 * onCreate chooses between the two from the WECHAT_BIND config flag and the account's
 * personal-purchase permission. In the offer case, the action button runs sendReminder. That sends
 * a CreateStudentIntroduction request with reminderId through the host activity and, on the main
 * thread, shows either a success alert or the error.
 */
package com.ll100.leaf.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.ll100.leaf.base.AppConfig
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.base.BucketActivity
import com.ll100.leaf.client.CreateStudentIntroduction
import com.ll100.leaf.model.User2
import com.ll100.leaf.utils.UrlLauncher
import com.ll100.bang_math.R
import io.reactivex.android.schedulers.AndroidSchedulers

class AccountReminderDialog(val baseActivity: AuthenticatedActivity, private val settings: AppConfig, private val account: User2, private val reminderId: String?, private val vipOnly: Boolean = false) : androidx.appcompat.app.AlertDialog(baseActivity) {

  /**
   * Each of these getters runs findViewById on every access and asserts a non-null result, so
   * reading one before setContentView throws.
   */
  val remindTitleTextView: TextView get() = findViewById<TextView>(R.id.reminder_title)!!
  val remindContentTextView: TextView get() = findViewById<TextView>(R.id.reminder_content)!!
  val teachBindTextView: TextView get() = findViewById<TextView>(R.id.reminder_how)!!
  val actionButton: MaterialButton get() = findViewById<MaterialButton>(R.id.reminder_dismiss_button)!!
  val ignoreButton: TextView get() = findViewById<TextView>(R.id.ignore_button)!!

  private fun sendReminder() {
    baseActivity.showProgress("正在发送通知...")
    // The cast throws ClassCastException unless the host activity is a BucketActivity.
    val bucketActivity = baseActivity as BucketActivity

    bucketActivity.request(CreateStudentIntroduction().apply {
      resolvePath()
      setTicketCode(reminderId)
    })
      .observeOn(AndroidSchedulers.mainThread()).subscribe({
        baseActivity.dismissCurrentDialog()
        baseActivity.showAlertDialog("已通知家长")
      }, {
        baseActivity.dismissCurrentDialog()
        baseActivity.showError(it)
      })

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.dialog_account_reminder)
    // Back presses and outside touches cannot close the dialog, so each branch gives a button that
    // calls dismiss.
    setCancelable(false)

    // Only the exact string "true" enables binding. A missing property or any other value leads to
    // the unavailable branch.
    val enabledWeChatBind = settings.config.getProperty("WECHAT_BIND") == "true"

    if (enabledWeChatBind && account.allowPersonalPurchase()) {
      remindTitleTextView.text = "通知家长"
      if (vipOnly) {
        remindContentTextView.text = "此项属于VIP特权，非VIP无法完成，如需完成，请前往微信公众号开通"
      } else {
        remindContentTextView.text = "你的家长将收到“示例学堂”微信公众号的通知，家长操作成功后，你将享受到示例学堂所有特权功能的服务。"
      }
      teachBindTextView.visibility = View.VISIBLE
      actionButton.text = "发送通知"
      ignoreButton.visibility = View.VISIBLE
      ignoreButton.setOnClickListener {
        dismiss()
      }
      actionButton.setOnClickListener {
        sendReminder()
      }
    } else {
      remindTitleTextView.text = "无法使用"
      remindContentTextView.text = "该功能暂时无法使用"
      teachBindTextView.visibility = View.GONE
      actionButton.text = "关闭"
      actionButton.setOnClickListener {
        dismiss()
      }
      ignoreButton.visibility = View.GONE
    }

    // This listener is set in both branches, although the view is hidden in the unavailable one.
    teachBindTextView.setOnClickListener {
      UrlLauncher.openUrl(baseActivity, "https://support.learning-portal.example/solutions/articles/parent-account-binding")
    }
  }
}
