/*
 * Settings screen that shows the app version, lets the user toggle stored account preferences, and
 * opens permission, privacy, store and system notification pages. On creation each switch is set
 * from accountState and then writes changes back to it. The teacher and debug sections appear
 * depending on the account and the debug flag. Each time the screen resumes, the notification
 * status label is refreshed. Exiting goes through a confirmation dialog, then a token revoke
 * request; the local session is cleared only after that request completes.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ll100.bang_math.R
import com.ll100.leaf.MainApplication
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.TokenRevoke
import com.ll100.leaf.ui.others.PageActivity
import lib.common.layout.ContentLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

@ContentLayout(R.layout.activity_student_setting)
class SettingActivity : AuthenticatedActivity() {

  /**
   * Views are looked up from the layout the first time each property is read, so they are first
   * touched in onSafeCreate.
   */
  val versionCodeText by bindView<TextView>(R.id.version_text)
  val appstoreEntryLayout by bindView<RelativeLayout>(R.id.student_item_about)
  val antiBlueLightSwitch by bindView<SwitchMaterial>(R.id.switch_night_mode)
  val teacherSectionLayout by bindView<LinearLayout>(R.id.senior_mode_layout)
  val teacherSimpleSwitch by bindView<SwitchMaterial>(R.id.switch_capacity)
  val permissionEntryLayout by bindView<RelativeLayout>(R.id.permission_layout)
  val privacyEntryLayout by bindView<RelativeLayout>(R.id.privacy_layout)
  val debugSectionLayout by bindView<LinearLayout>(R.id.user_about_debug_ll)
  val exitButton by bindView<MaterialButton>(R.id.student_item_exit)
  val notificationTextView by bindView<TextView>(R.id.notification_text)
  val notificationLayout by bindView<RelativeLayout>(R.id.notification_section)

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    setupToolbar()
    setToolbarTitle("设置")

    // The layout text is a template holding ${VERSION} and ${BUILD} placeholders
    val template = versionCodeText.text.toString()
    val packageInfo = components.packageInfo2
    // For example, the template "v${VERSION} (${BUILD})" with versionName 1.2.0 and versionCode 45
    // becomes "v1.2.0 (45)".
    versionCodeText.text = template.replace("\${VERSION}", packageInfo.versionName).replace("\${BUILD}", packageInfo.versionCode.toString())

    appstoreEntryLayout.setOnClickListener {
      browse(getString(R.string.app_path))
    }

    exitButton.setOnClickListener {
      showExitConfirmDialog()
    }

    // The stored value is set before the listener is attached, so this first assignment does not
    // write back to accountState.
    antiBlueLightSwitch.isChecked = accountState.isAntiBlueLight
    antiBlueLightSwitch.setOnCheckedChangeListener { _, isChecked ->
      accountState.setAntiBlueLight(isChecked)
      // Reads the flag back from accountState rather than using isChecked, so the overlay follows
      // the stored value.
      nightModeView.setLoading(accountState.isAntiBlueLight, this, statusColor)
    }

    teacherSimpleSwitch.isChecked = accountState.isSimpleMode
    teacherSimpleSwitch.setOnCheckedChangeListener { _, isChecked ->
      accountState.setSimpleMode(isChecked)
    }

    permissionEntryLayout.setOnClickListener {
      startActivity(intentFor<AboutPermissionsActivity>())
    }

    privacyEntryLayout.setOnClickListener {
      startActivity(intentFor<PageActivity>())
    }

    // These sections are only ever made visible here and are never hidden by this code.
    if (getCurrentAccount().isTeacher) {
      teacherSectionLayout.visibility = LinearLayout.VISIBLE
    }

    if (accountState.isDebugMode) {
      debugSectionLayout.visibility = LinearLayout.VISIBLE
    }

    notificationLayout.setOnClickListener {
      openNotificationSettings()
    }
  }

  override fun onResume() {
    // Checked on every resume rather than once, so the label updates when the user returns from
    // the system notification page.
    if (areNotificationsEnabled()) {
      notificationTextView.text = "已开启"
    } else {
      notificationTextView.text = "已关闭"
    }
    super.onResume()
  }

  // Opens the system notification settings page for this app, depending on the API level
  private fun openNotificationSettings() {
    val intent = Intent()
    // API 26 and above use the framework extra for the package; API 21 to 25 pass app_package and
    // app_uid; older versions fall back to the app details page.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
      intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
      intent.putExtra("app_package", packageName)
      intent.putExtra("app_uid", applicationInfo.uid)
    } else {
      intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
      intent.data = Uri.fromParts("package", packageName, null)
    }
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
  }

  private fun areNotificationsEnabled(): Boolean {
    return NotificationManagerCompat.from(this).areNotificationsEnabled()
  }

  private fun showExitConfirmDialog() {
    AlertDialog.Builder(this).apply {
      setTitle("确认退出?")
      // Logout runs only when the user confirms; the negative button just closes the dialog.
      setPositiveButton("是") { _, _ ->
          logout2()
      }
      setNegativeButton("否") { dialog, _ -> dialog.dismiss() }
      show()
    }
  }

  private fun logout2() {
    showProgress("正在退出")

    // The request carries the current token holder so the server revokes that token.
    val action = TokenRevoke()
    action.setTokenHolder(session.tokenHolder)
    action.putTokenParam()
    request(action)
      .observeOn(AndroidSchedulers.mainThread())
      .doOnComplete {
        // The local session is cleared only after the revoke completes, so a failed request leaves
        // the user signed in.
        session.logout()
        dismissCurrentDialog()

        // When accountState is not enabled, SessionActivity is started in a new task before this
        // screen closes.
        if (!accountState.isEnabled) {
          intentFor<SessionActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).also {
            startActivity(it)
          }
        }
        finish()

        val mainApp = application as MainApplication
        // The push service is told the account was cleared, and finishAffinity closes the
        // remaining activities of this affinity.
        mainApp.getPushService().onAccountCleared()
        finish()
        finishAffinity()
      }
      .doOnError {
        dismissCurrentDialog()
        showToast("退出失败，请检查网络后重试")
      }
      .subscribe(NoOpStringConsumer, NoOpErrorConsumer)
  }
}
