/*
 * Reminds a signed-in user to link a WeChat account. checkBinding runs at most once per calendar
 * day, and only when the config flag WECHAT_BIND is "true". It saves the check date in the
 * session, requests the user's WeChat authentications and shows the dialog only if the returned
 * list is empty. In the dialog, the refresh button sends the same request again and closes the
 * dialog once a binding appears, while the ignore button just closes it. Results are observed on
 * the main thread before any view is touched, and errors go to the activity's showError.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.ll100.bang_math.R
import com.ll100.leaf.base.AccountSession
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.WechatAuthenticationsRequest
import com.ll100.leaf.model.Resource
import com.ll100.leaf.model.User2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.joda.time.DateTime
import java.text.SimpleDateFormat
import kotterknife.bindView

class WechatBindDialog(val activity: AuthenticatedActivity, account: User2) : AlertDialog(activity) {
  /**
   * These views are bound lazily, so they can be used only after setContentView in onCreate.
   */
  val wechatImage: ImageView by bindView(R.id.wechat_image)
  val refreshButton: Button by bindView(R.id.notice_dialog_dismiss_button)
  val ignoreButton: TextView by bindView(R.id.ignore_button)


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_wechat)
    // Back presses and outside taps do not close the dialog, so only the two buttons can close it.
    setCancelable(false)
    // The QR image URL comes from the account config key WECHAT_QR_URL and falls back to the
    // built-in default when that key is unset.
    Glide.with(context).load(activity.accountState.config.getProperty("WECHAT_QR_URL", "https://open.weixin.qq.com/qr/code?username=WECHAT_OFFICIAL_ACCOUNT_ID")).into(wechatImage)

    refreshButton.setOnClickListener {
      activity.showProgress("正在检测...")
      // Results come back on the main-thread scheduler before touching views; an empty list
      // means no binding yet and the dialog stays open.
      loadBindings(activity).observeOn(AndroidSchedulers.mainThread()).subscribe({
        if (it.isEmpty()) {
          activity.showAlertDialog("尚未绑定微信, 绑定微信后重试")
        } else {
          activity.dismissCurrentDialog()
          dismiss()
        }
      }, {
        activity.showError(it)
      })
    }
    ignoreButton.setOnClickListener {
      dismiss()
    }
  }

  companion object WechatBindChecker {

    private fun loadBindings(activity: AuthenticatedActivity): Observable<ArrayList<Resource>> {
      // The activity's request turns this into an Observable of the user's bound resources.
      val request = WechatAuthenticationsRequest().apply { usePath() }
      return activity.request(request)
    }

    private fun isCheckedToday(session: AccountSession): Boolean {
      // Both dates are formatted as yyyyMMdd in the default time zone, so any two times on the
      // same calendar day compare equal.
      val df = SimpleDateFormat("yyyyMMdd")
      // With no saved date, the result is false, so the first call goes on to the flag check.
      return if (session.wechatCheckDate.get() != null) {
        val savedDate = session.wechatCheckDate.get()!!
        val sdfSaved = df.format(savedDate)
        val sdfToday = df.format(DateTime.now().toDate())
        sdfSaved == sdfToday
      } else {
        false
      }
    }

    private fun showBindDialogIfNeeded(activity: AuthenticatedActivity, account: User2) {
      val observable = loadBindings(activity)
      observable.observeOn(AndroidSchedulers.mainThread())
        .subscribe(WechatBindDialog.WechatBindChecker.BindingMissingListener(activity, account), WechatBindDialog.WechatBindChecker.BindingErrorListener(activity))
    }

    // Checks at most once a day, and only when WECHAT_BIND is enabled.
    fun checkBinding(activity: AuthenticatedActivity, session: AccountSession) {
      val account = session.accountStore.get() as User2?
      val properties = activity.accountState.config
      // The flag check returns without saving a date. Once the flag passes, the date is saved
      // before the request, so an empty or failed result still blocks further checks until the
      // next day.
      if (isCheckedToday(session)) return
      if (properties.getProperty("WECHAT_BIND") != "true") return
      session.wechatCheckDate.set(DateTime.now().toDate())
      // The session must hold an account by this point.
      showBindDialogIfNeeded(activity, account!!)
    }

    internal class BindingMissingListener(private val activity: AuthenticatedActivity, private val account: User2) : Consumer<ArrayList<Resource>> {

      override fun accept(response: ArrayList<Resource>) {
        // A non-empty list means a binding already exists, so nothing is shown.
        if (response.isEmpty()) {
          WechatBindDialog(activity, account).show()
        }
      }
    }

    internal class BindingErrorListener(private val activity: AuthenticatedActivity) : Consumer<Throwable> {

      override fun accept(error: Throwable) {
        activity.showError(error)
      }
    }
  }

}
