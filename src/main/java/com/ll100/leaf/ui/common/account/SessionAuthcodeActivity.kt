/*
 * Runs a login form that checks the username and password are filled in, marks empty fields on
 * their input layouts, and then runs the same token-then-account chain as the main login screen.
 * On success with no upgrade needed, it returns the account as a Serializable extra and finishes.
 * If an upgrade is needed, it shows the bind-phone or SMS dialog here instead. errorFields is
 * filled in onSafeCreate, so validation display depends on that having run.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccessTokenRequest
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.InputUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import java.io.Serializable

@ContentLayout(R.layout.activity_session_auth_code)
class SessionAuthcodeActivity : AccountLoginActivity(), View.OnFocusChangeListener {

  val nameLayout: TextInputLayout by bindView(R.id.session_name_layout)
  val nameEditText: TextInputEditText by bindView(R.id.session_name_et)
  val passwordLayout: TextInputLayout by bindView(R.id.session_password_layout)
  val passwordEditText: TextInputEditText by bindView(R.id.session_password_et)
  val authcodeLayout: TextInputLayout by bindView(R.id.session_authcode_layout)
  val authcodeEditText: TextInputEditText by bindView(R.id.session_authcode_et)

  val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)
  val submitButton: MaterialButton by bindView(R.id.submit_button)

  /**
   * The same instance is reused across submits; validateInput clears it first.
   */
  private var errors = ValidationErrors()
  /**
   * The keys must match those passed to errors.add. "authcode" has a layout, but no check adds an
   * error for it, so an empty auth code is submitted as is.
   */
  private var errorFields = hashMapOf<String, TextInputLayout>()

  private fun submitLogin() {
    errorMessageView.visibility = View.GONE

    // On failure it returns before any request is made and before the button is disabled.
    if (!validateInput()) {
      showErrors()
      return
    }

    // Errors from the last failed validation are cleared from every layout once the input passes.
    errorFields.forEach { (_, layout) ->
      layout.error = null
      layout.clearFocus()
    }

    showProgress("正在登录")

    submitButton.isEnabled = false

    val accessTokenRequest = AccessTokenRequest()
    accessTokenRequest.setPath()
    accessTokenRequest.setLogin(nameEditText.text.toString())
    accessTokenRequest.setPassword(passwordEditText.text.toString())
    accessTokenRequest.setAuthcode(authcodeEditText.text.toString())

    request(accessTokenRequest)
      .flatMap {
        this.loginSession = it
        api.updateToken(it)

        fetchCurrentAccount()
      }
      .observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate {
        submitButton.isEnabled = true
      }
      .subscribe({
        this.account = it
        this.session.login(it)

        if (this.loginSession.requireUpgrade) {
          if (this.account.phone.isNullOrEmpty()) {
            showBindPhoneDialog()
          } else {
            showSmsVerificationDialog()
          }
        } else {
          val intent = Intent()
          intent.putExtra("account", account as Serializable)
          // REQUEST_CODE is sent as the result code, and SessionActivity.onActivityResult compares
          // resultCode against that value.
          setResult(AccountLoginActivity.REQUEST_CODE, intent)
          finish()
        }
      }, {
        showAlertDialog(this.errorMessageOf(it))
      })
  }

  private fun validateInput(): Boolean {
    errors.clear()

    if (nameEditText.text.isNullOrBlank()) {
      errors.add("username", "不能为空", "用户名不能为空")
    }

    if (passwordEditText.text.isNullOrBlank()) {
      errors.add("password", "不能为空", "密码不能为空")
    }

    // Returns true only when nothing was recorded; for example, a blank username alone adds one
    // error and gives false.
    return !errors.isNotEmpty()
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    setToolbarTitle("授权码登录")

    submitButton.setOnClickListener {
      submitLogin()
    }

    errorFields = hashMapOf(
      "username" to nameLayout,
      "password" to passwordLayout,
      "authcode" to authcodeLayout
    )

    listOf(nameEditText, passwordEditText, authcodeEditText).forEach {
      it.onFocusChangeListener = this
    }
  }

  fun showErrors() {
    errorMessageView.visibility = View.VISIBLE
    errorMessageView.showMessages(errors.fullMessage(errorFields.keys.toList()))
    // Every layout is reset first, so a field fixed since the last submit loses its stale error,
    // while fields still in error show the first message recorded for them.
    errorFields.forEach { (field, layout) ->
      layout.error = null
      if (errors.hasError(field)) {
        errorFields[field]!!.error = errors.errors[field]?.first().toString()
        errorFields[field]!!.clearFocus()
      }
    }
  }

  /**
   * Registered on all three edit texts in onSafeCreate, so v is one of them. Losing focus hides
   * the keyboard and gaining focus opens it for that field.
   */
  override fun onFocusChange(v: View?, hasFocus: Boolean) {
    if (!hasFocus) {
      hideKeyboard()
    } else {
      InputUtils.showKeyboard(v as TextInputEditText)
    }
  }
}
