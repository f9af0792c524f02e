/*
 * Runs the forgotten-password screen: the user enters a phone number, requests an SMS code
 * (solving an image captcha if the server asks for one), then submits the code, and a token from
 * the server opens ResetPasswordActivity. Clicking the SMS button drives sendSmsCode, whose
 * failures go through tryHandleRequestError and may open the captcha dialog, which resends by
 * clicking the same button again. The captcha fields, the SMS token and the shared
 * ValidationErrors connect these steps. Submission is refused until an SMS request has succeeded
 * and stored its token.
 */
package com.ll100.leaf.ui.common.account

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.Captcha
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.ForgetPasswordConfirmRequest
import com.ll100.leaf.client.SmsConfirmationRequest
import com.ll100.leaf.model.SessionToken
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.InputUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_forget_password)
class ForgetPasswordActivity : BaseActivity(), View.OnFocusChangeListener {
  val changePhonePhoneEditText: TextInputEditText by bindView(R.id.user_forget_password_phone)
  val changePhoneSMSEditText: TextInputEditText by bindView(R.id.user_forget_password_sms_edittext)
  val phoneLayout: TextInputLayout by bindView(R.id.phone_input_layout)
  val smsLayout: TextInputLayout by bindView(R.id.sms_input_layout)
  val changePhoneSMSButton: TextView by bindView(R.id.user_forget_password_sms_button)
  val changePhoneSubmitButton: MaterialButton by bindView(R.id.user_forget_password_submit_button)
  val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

  /**
   * Captcha key from the last captcha challenge; it is sent with the next SMS request together
   * with captchaAnswer, and is cleared whenever an SMS request fails.
   */
  var captchaId: String? = null
  var captchaAnswer: String? = null
  /**
   * Token from a successful SMS request; it is only checked as a gate before submitting and is not
   * itself sent in the reset request.
   */
  var smsConfirmation: SessionToken? = null
  /**
   * Shared by both validators and by server-side validation failures; showErrors renders whatever
   * it currently holds.
   */
  var errors = ValidationErrors()


  private fun sendSmsCode() {
    setSendingState()

    // The button was already disabled above, so a failed local check must re-enable it before
    // returning.
    if (!validatePhone()) {
      showErrors()
      restoreSendButton()
      return
    }

    createSmsCodeRequest(changePhonePhoneEditText.text.toString())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { token ->
              smsConfirmation = token
              beginResendCountdown()
            }, Consumer { throwable ->
              dismissCurrentDialog()
              // Cleared before error handling, so that a new captcha challenge from this failure
              // installs its own key in showCaptchaDialog; captchaAnswer is left as is and is
              // overwritten only when the dialog is confirmed.
              captchaId = null
              restoreSendButton()
              if (!tryHandleRequestError(throwable)) {
                showError(throwable)
              }
            })
  }

  // Ticks once per second and stops after 60 seconds
  @SuppressLint("CheckResult")
  private fun beginResendCountdown() {
    // The button stays disabled throughout; each tick shows the remaining seconds (at tick 10 the
    // label reads 50), and completion re-enables it with its default text.
    Observable.interval(1, TimeUnit.SECONDS).takeUntil({ time -> time > 60 })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(Action { restoreSendButton() })
            .subscribe(Consumer { time ->
              changePhoneSMSButton.text = "重新发送(${60 - time})"
            }, Consumer {
              // Errors from the countdown are ignored.
              throwable ->
            })
  }

  private fun createSmsCodeRequest(phone: String): Observable<SessionToken> {
    val request = SmsConfirmationRequest()
    request.setEndpoint()
    // Both captcha values are null on the first attempt and are set only after a captcha
    // challenge.
    request.putCaptcha(captchaKey = captchaId, captchaValue = captchaAnswer)
    request.putType("forget_password")
    request.putPhone(phone)
    return request(request)
  }

  fun setSendingState() {
    changePhoneSMSButton.isEnabled = false
    changePhoneSMSButton.text = "发送中..."
  }

  fun restoreSendButton() {
    changePhoneSMSButton.isEnabled = true
    changePhoneSMSButton.text = "获取验证码"
  }

  private fun submitPasswordReset() {
    // Checked before validateResetForm, so a missing SMS token produces only the alert and no
    // field errors.
    if (smsConfirmation == null) {
      showAlertDialog("请输入正确信息!")
      return
    }
    if (!validateResetForm()) {
      showErrors()
      return
    }
    showProgress("正在请求修改密码...")
    changePhoneSubmitButton.isEnabled = false
    val request = ForgetPasswordConfirmRequest()
    request.setEndpoint()
    request.putPhone(changePhonePhoneEditText.text.toString())
    request.putSmsConfirmationAnswer(changePhoneSMSEditText.text.toString())
    request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate(Action { changePhoneSubmitButton.isEnabled = true })
            .subscribe(Consumer { token ->
              dismissCurrentDialog()
              startActivity(intentFor<ResetPasswordActivity>("resetPassword" to token))
              finish()
            }, Consumer { throwable ->
              dismissCurrentDialog()
              // Only field validation failures are shown; any other error just closes the progress
              // dialog.
              if (throwable is ClientRequestInvalidException) {
                errors = throwable.errors
                showErrors()
              }
            })
  }

  /**
   * Builds a dialog with the captcha image and an answer field; confirming it stores the answer
   * and retries the SMS request.
   */
  private fun showCaptchaDialog(errorsObject: Captcha) {
    captchaId = errorsObject.captchaKey
    val captchaImageUrl = errorsObject.captchaImageUrl
    restoreSendButton()
    val builder = AlertDialog.Builder(this)
    val view = layoutInflater.inflate(R.layout.dialog_captcha, null)
    builder.setTitle("填写验证码")
    builder.setView(view)
    builder.setNegativeButton("取消") { _, _ -> dismissCurrentDialog() }

    builder.setPositiveButton("确认") { _, _ ->
      captchaAnswer = view.findViewById<EditText>(R.id.captcha_edit_text).text.toString()
      dismissCurrentDialog()
      // Runs the SMS button's listener again, which hides the error view and calls sendSmsCode,
      // now with both captcha values set.
      changePhoneSMSButton.callOnClick()
    }

    val captchaImageView = view.findViewById<ImageView>(R.id.captcha_imagecodes_image)
    // Glide is not started for an activity that is finishing or destroyed.
    if (!isFinishingOrDestroyed()) {
      Glide.with(this).load(captchaImageUrl).into(captchaImageView)
    }
    showBuilderDialog(builder)
  }


  /**
   * Returns true when the error was shown here; on false, sendSmsCode falls back to showError.
   */
  private fun tryHandleRequestError(throwable: Throwable): Boolean {
    when (throwable) {
      is ClientCaptchaRequiredException -> {
        showCaptchaDialog(throwable.captchaErrorObject)
        return true
      }
      is ClientUnauthorizedException -> {
        showError(throwable)
        return true
      }
      is ClientRequestInvalidException -> {
        errors = throwable.errors
        showErrors()
        return true
      }
    }
    return false
  }

  @SuppressLint("CheckResult")
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    setToolbarTitle("忘记密码")

    changePhoneSMSButton.setOnClickListener(View.OnClickListener {
      errorMessageView.visibility = View.GONE
      sendSmsCode()
    })

    changePhoneSubmitButton.setOnClickListener(View.OnClickListener {
      errorMessageView.visibility = View.GONE
      submitPasswordReset()
    })

    // Both inputs share onFocusChange so the keyboard follows focus.
    listOf(changePhoneSMSEditText, changePhonePhoneEditText).forEach {
      it.onFocusChangeListener = this
    }
  }

  override fun onFocusChange(v: View, hasFocus: Boolean) {
    if (!hasFocus) hideKeyboard()
    else InputUtils.showKeyboard(v as TextInputEditText)
  }

  private fun validateResetForm(): Boolean {
    errors.clear()

    val phone = changePhonePhoneEditText.text
    if (phone == null || phone.isBlank()) errors.add("phone", "不能为空", "手机号不能为空")

    val confirmation = changePhoneSMSEditText.text
    if (confirmation == null || confirmation.isBlank()) errors.add("sms_confirmation_answer", "不能为空", "验证码不能为空")

    if (smsConfirmation == null) {
      errors.add("sms_confirmation_answer", "请获取验证码", "请获取验证码")
    }

    // Valid only when no error was recorded.
    return !errors.isNotEmpty()
  }

  private fun validatePhone(): Boolean {
    errors.clear()
    val phone = changePhonePhoneEditText.text
    if (phone == null || phone.isBlank()) errors.add("phone", "不能为空", "手机号不能为空")

    return !errors.isNotEmpty()
  }

  @SuppressLint("RestrictedApi")
  fun showErrors() {
    errorMessageView.visibility = View.VISIBLE

    val errorFields = hashMapOf<String, TextInputLayout>(
      "phone" to phoneLayout,
      "sms_confirmation_answer" to smsLayout
    )
    // The summary message covers only the two fields mapped below.
    errorMessageView.showMessages(errors.fullMessage(errorFields.keys.toList()))
    for ((key, value) in errorFields) {
      // Every layout is cleared first, so an error fixed since the last attempt disappears; for
      // example, after the phone is filled in, only the SMS layout keeps its error.
      value.error = null
      if (errors.hasError(key)) {
        // Only the first message recorded for a field is shown on its layout.
        value.error = errors.errors[key]?.first().toString()
        value.clearFocus()
      }
    }
  }
}
