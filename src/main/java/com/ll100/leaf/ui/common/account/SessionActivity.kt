/*
 * Runs the main login screen: it sends the username, password and auth code for a session token,
 * gives that token to api, fetches the current account and then either finishes login or, when the
 * session needs an upgrade, asks the user to bind a phone or pass SMS verification. Screens
 * started for a result report back through onActivityResult, which picks a path by result code.
 * The logo-click subscription is created in onStart and disposed in onPause. The keyboard watcher
 * is created in onSafeCreate and destroyed in onDestroy.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.azimolabs.keyboardwatcher.KeyboardWatcher
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccessTokenRequest
import com.ll100.leaf.client.PersonationAccessTokenRequest
import com.ll100.leaf.model.User2
import com.ll100.leaf.push.PrivacyUpdateChecker
import com.ll100.leaf.ui.common.other.DebugActivity
import com.ll100.leaf.ui.common.other.SystemVersionChecker
import com.ll100.leaf.ui.others.PageActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor
import java.util.concurrent.TimeUnit

@ContentLayout(R.layout.activity_session)
class SessionActivity : AccountLoginActivity(), KeyboardWatcher.OnKeyboardToggleListener {
  private var activityBinder: KeyboardWatcher? = null
  private var subscription: Disposable? = null

  val loginButton: Button by bindView(R.id.session_button_login)
  val forgotPasswordButton: Button by bindView(R.id.session_button_forgot_password)
  val usernameEditText: EditText by bindView(R.id.session_edittext_username)
  val passwordEditText: EditText by bindView(R.id.session_edittext_password)
  val authcodeEditText: EditText by bindView(R.id.session_edittext_authcode)
  val logoImageView: ImageView by bindView(R.id.session_logo)
  val privacyTextView: TextView by bindView(R.id.privacy_text)
  val authCodeButton: Button by bindView(R.id.auth_code_button)

  /**
   * Reached only after a perishable-token login; it records a tracking event with the account
   * before navigating, and never checks requireUpgrade.
   */
  private fun handleMockLogin(account: User2) {
    dismissCurrentDialog()
    mixpanel.trackEventWithProps("模拟登陆", account)
    navigateToMainActivity(account)
  }

  private fun submitLogin() {
    showProgress("正在登录")

    // The button stays disabled until doAfterTerminate runs after success or error, so taps made
    // while the request is in flight cannot submit twice.
    loginButton.isEnabled = false

    val accessTokenRequest = AccessTokenRequest()
    accessTokenRequest.setPath()
    accessTokenRequest.setLogin(usernameEditText.text.toString())
    accessTokenRequest.setPassword(passwordEditText.text.toString())
    accessTokenRequest.setAuthcode(authcodeEditText.text.toString())

    // loginSession is stored and the token handed to api before fetchCurrentAccount is built, so
    // the account request is made after the new token is in place.
    request(accessTokenRequest)
      .flatMap {
        this.loginSession = it
        api.updateToken(it)

        fetchCurrentAccount()
      }
      .observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate {
        loginButton.isEnabled = true
      }
      .subscribe({
        this.account = it
        this.session.login(it)

        // When an upgrade is required, an account with a null or empty phone gets the bind-phone
        // dialog and any other account gets the SMS dialog. completeLogin runs only when no
        // upgrade is required.
        if (this.loginSession.requireUpgrade) {
          if (this.account.phone.isNullOrEmpty()) {
            showBindPhoneDialog()
          } else {
            showSmsVerificationDialog()
          }
        } else {
          this.completeLogin(this.account)
        }
      }, {
        // Failure at any step, whether the token request or the account fetch, ends here.
        showAlertDialog(this.errorMessageOf(it))
      })
  }

  /**
   * Uses the same token-then-account chain as submitLogin, but with a perishable token in place of
   * credentials and no button to re-enable.
   */
  private fun loginWithPerishableToken(perishableToken: String) {
    showProgress("正在登录")

    val personationAccessTokenRequest = PersonationAccessTokenRequest()
    personationAccessTokenRequest.setEndpoint()
    personationAccessTokenRequest.putPerishableToken(perishableToken)

    request(personationAccessTokenRequest)
      .flatMap {
        this.loginSession = it
        api.updateToken(it)

        fetchCurrentAccount()
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        this.account = it
        this.session.login(it)

        this.handleMockLogin(this.account)
      }, {
        showAlertDialog(this.errorMessageOf(it))
      })
  }

  // 3 秒内点击 logo 超过 10 次时打开调试页面
  private fun listenForDebugTrigger() {
    // buffer emits one list per 3-second window, so 11 taps in one window pass the filter and 10
    // do not. The Disposable is kept so onPause can dispose it.
    subscription = RxView.clicks(logoImageView)
      .map { 1 }
      .buffer(3L, TimeUnit.SECONDS)
      .filter { integers ->
        integers.size > 10
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        startActivityForResult(intentFor<DebugActivity>(), 1)
      }
  }

  override fun setupContentView() {
    super.setupContentView()

    // statusBarColor is only set on API 21 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
      this.window.statusBarColor = ContextCompat.getColor(this, R.color.white)
    }
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    activityBinder = KeyboardWatcher(this)
    activityBinder!!.setListener(this)

    loginButton.setOnClickListener {
      submitLogin()
    }

    forgotPasswordButton.setOnClickListener {
      startActivity(intentFor<ForgetPasswordActivity>())
    }

    // If filesDir2 is null, the logo from the layout stays.
    val logoImage = components.filesDir2
    if (logoImage != null) {
      logoImageView.setImageBitmap(BitmapFactory.decodeFile(logoImage.path))
    }

    privacyTextView.setOnClickListener {
      startActivity(intentFor<PageActivity>())
    }

    authCodeButton.setOnClickListener {
      // SessionAuthcodeActivity reports success with this same value as its result code.
      startActivityForResult(intentFor<SessionAuthcodeActivity>(), AccountLoginActivity.REQUEST_CODE)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The branch is chosen by resultCode, not requestCode. A result code of 1 must carry a
    // "perishableToken" extra, and data is assumed non-null.
    if (resultCode == 1) {
      val perishableToken = data!!.getStringExtra("perishableToken")
      loginWithPerishableToken(perishableToken)
    }

    // The auth-code screen has already done the token and session steps, so only completeLogin is
    // left to run here.
    if (resultCode == AccountLoginActivity.REQUEST_CODE) {
      val account = data!!.getSerializableExtra("account") as User2
      this.account = account
      this.completeLogin(this.account)
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onBackPressed() {
    // Replaces the default back behaviour, which would simply finish this screen.
    this.exitOnDoubleBack()
  }

  override fun onDestroy() {
    activityBinder!!.destroy()
    super.onDestroy()
  }

  override fun onKeyboardClosed() {
  }

  override fun onKeyboardShown(keyboardSize: Int) {
  }

  override fun onPause() {
    super.onPause()
    // Disposes the subscription made by listenForDebugTrigger, so logo taps are not buffered while
    // the screen is paused.
    subscription!!.dispose()
  }

  override fun onResume() {
    if (SystemVersionChecker.isBelowLollipop()) {
      SystemVersionChecker.showLowVersionWarning(this)
    }

    // 检查隐私协议更新
    val privacyUpdateChecker = PrivacyUpdateChecker(this)
    privacyUpdateChecker.showPrivacyUpdateIfNeeded()

    super.onResume()
  }

  override fun onStart() {
    super.onStart()

    listenForDebugTrigger()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // onTouchEvent only receives touches that no child view consumed, so a tap on empty space
    // hides the keyboard.
    if (event.action == MotionEvent.ACTION_DOWN) {
      hideKeyboard()
    }
    return super.onTouchEvent(event)
  }
}
