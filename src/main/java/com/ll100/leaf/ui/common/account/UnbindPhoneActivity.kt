/*
 * Runs the screen where a signed-in user unbinds their phone number, confirmed by an SMS code.
 * Tapping the SMS button sends a SmsConfirmationChainRequest of type "unbinding". If the server
 * asks for a captcha, a dialog collects the answer and taps the SMS button again, so the retry
 * carries captchaToken and captchaCode. A successful SMS request stores smsResult and starts a
 * countdown that keeps the button disabled. Submitting checks the form locally and then sends a
 * PhoneDeleteRequest with the typed code. The returned account replaces the one in the session and
 * the activity finishes; validation errors from the server go back onto the form.
 */
package com.ll100.leaf.ui.common.account

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.Captcha
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.PhoneDeleteRequest
import com.ll100.leaf.client.SmsConfirmationChainRequest
import com.ll100.leaf.model.SessionToken
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.InputUtils
import lib.common.layout.ContentLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.TimeUnit

@ContentLayout(R.layout.activity_user_unbind_phone)
class UnbindPhoneActivity : AuthenticatedActivity(), View.OnFocusChangeListener {
    val changePhoneSMSButton: TextView by bindView(R.id.user_change_phone_sms_button)
    val changePhoneSMSEditText: TextInputEditText by bindView(R.id.user_change_phone_sms_edittext)
    val changePhoneSubmitButton: Button by bindView(R.id.user_change_phone_submit_button)
    val changePhoneCurrentTextView: TextView by bindView(R.id.user_change_phone_current_textview)
    val smsLayout: TextInputLayout by bindView(R.id.sms_input_layout)
    val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)
    /**
     * Set only when an SMS request succeeds; validateInputs refuses to submit while it is null, so
     * the user must have requested a code successfully on this screen.
     */
    private var smsResult: SessionToken? = null
    /**
     * Key of the last captcha challenge, sent with the next SMS request together with captchaCode.
     */
    private var captchaToken: String? = null
    private var captchaCode: String? = null
    /**
     * Shared by validateInputs, showErrors and the server's error response; a
     * ClientRequestInvalidException replaces it with a new object.
     */
    var errors: ValidationErrors = ValidationErrors()

    private fun resetSendButton() {
        changePhoneSMSButton.isEnabled = true
        changePhoneSMSButton.text = "获取验证码"
    }

    /**
     * The button is disabled before the request, so a second tap cannot start a parallel one; it
     * stays disabled through the countdown on success and is re-enabled on failure.
     */
    private fun requestSmsCode() {
        disableSendButton()
        buildSmsRequest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({session ->
                    smsResult = session
                    startCountdown()
                }, {
                    // Cleared on every failure so an old challenge is not resent; a new
                    // captcha-required error sets it again in showCaptchaDialog.
                    captchaToken = null
                    resetSendButton()
                    // Captcha-required and unauthorized errors are already handled inside
                    // handleCaptchaError, so only other failures are shown here.
                    if (!handleCaptchaError(it)) {
                        showError(it)
                    }
                })
    }

    private fun buildSmsRequest(): Observable<SessionToken> {
        val x = SmsConfirmationChainRequest()
        x.setEndpoint()
        // Both values are null on the first attempt; after the captcha dialog they hold the
        // challenge key and the user's typed answer.
        x.putCaptcha(captchaToken, captchaCode)
        x.putType("unbinding")
        return request(x)
    }

    @SuppressLint("InflateParams")
    private fun showCaptchaDialog(captcha: Captcha) {
        // Stored before the dialog opens so the retry from the positive button pairs the typed
        // answer with this challenge.
        captchaToken = captcha.captchaKey
        val captchaImageUrl = captcha.captchaImageUrl
        resetSendButton()
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_captcha, null)
        builder.setTitle("填写验证码")
        builder.setView(dialogView)
        builder.setNegativeButton(
                "取消"
        ) { _, _ -> dismissCurrentDialog() }
        builder.setPositiveButton(
                "确认"
        ) { _, _ ->
            val text = dialogView.findViewById<EditText>(R.id.captcha_edit_text)
            captchaCode = text.text.toString()
            dismissCurrentDialog()
            // Re-enters requestSmsCode through the button's click listener, so the retry goes
            // through the same disable, countdown and error handling.
            changePhoneSMSButton.callOnClick()
        }
        val captchaImage = dialogView.findViewById<ImageView>(R.id.captcha_imagecodes_image)
        // The image load is skipped if the activity is finishing, but the dialog is still built
        // and shown.
        if (!this.isFinishingOrDestroyed()) {
            Glide.with(this)
                    .load(captchaImageUrl)
                    .into(captchaImage)
        }
        showBuilderDialog(builder)
    }

    /**
     * Returns true when the error has been dealt with here, either by opening the captcha dialog
     * or by showing an unauthorized error, and false so the caller shows anything else.
     */
    private fun handleCaptchaError(e: Throwable): Boolean {
        when (e) {
            is ClientCaptchaRequiredException -> {
                showCaptchaDialog(e.captchaErrorObject)
                return true
            }
            is ClientUnauthorizedException -> {
                showError(e)
                return true
            }
        }
        return false
    }

    private fun submitUnbind() {
        val answer = changePhoneSMSEditText.text.toString()
        errors.clear()
        if (!validateInputs()) {
            showErrors()
            return
        }
        // This progress dialog is closed by doOnTerminate on both success and failure.
        showProgress("正在更新手机号码...")
        val request: PhoneDeleteRequest = PhoneDeleteRequest()
        request.setPath()
        request.setSmsConfirmationAnswer(answer)
        this.request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissCurrentDialog() }
            .subscribe({ account ->
                session.updateAccount(account)
                finish()
            }, {
                // Field validation errors are shown on the form; other failures as an error.
                when(it) {
                    is ClientRequestInvalidException -> {
                        // The server's field errors replace the local ones and are drawn through
                        // the same showErrors path as local validation.
                        errors = it.errors
                        showErrors()
                    }
                    else -> showError(it)
                }
            })
    }

    /**
     * Both checks file their message under "sms_confirmation_answer", so an empty field with no
     * requested code records two messages for one field; the method returns true only when nothing
     * was recorded.
     */
    private fun validateInputs(): Boolean {
        errors.clear()

        if (changePhoneSMSEditText.text.isNullOrBlank()) {
            errors.add("sms_confirmation_answer", "不能为空", "验证码不能为空")
        }

        if (smsResult == null) {
            errors.add("sms_confirmation_answer", "请获取验证码", "请获取验证码")
        }

        return errors.isNotEmpty().not()
    }

    // Counts down about 60 seconds before the SMS button is usable again
    private fun startCountdown() {
        // The first tick comes after one second with value 0, so the label starts at 重新发送(60).
        // takeUntil also passes on the value that matches, so values 0 through 61 reach the
        // subscriber before the stream completes and doOnComplete re-enables the button.
        Observable.interval(1, TimeUnit.SECONDS)
                .takeUntil {
                    it > 60
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    resetSendButton()
                }
                .subscribe({
                    changePhoneSMSButton.text = "重新发送(${60 - it})"
                }, {})
    }

    private fun disableSendButton() {
        changePhoneSMSButton.isEnabled = false
        changePhoneSMSButton.text = "发送中..."
    }

    fun showErrors() {
        errorMessageView.visibility = View.VISIBLE
        // Maps each error path to the input layout that shows it, and the error view lists full
        // messages only for these paths.
        val items = hashMapOf(
                "sms_confirmation_answer" to smsLayout
        )
        errorMessageView.showMessages(errors.fullMessage(items.keys.toList()))

        for ((path, inputLayout) in items) {
            // Reset first so a field that is now valid loses the error from the previous attempt.
            inputLayout.error = null
            if (errors.hasError(path)) {
                var message: String? = null
                @Suppress("UNCHECKED_CAST")
                val errorMessage = errors.errors[path] as ArrayList<String>?
                errorMessage?.let {
                    // Only the first message stored for the path is shown under the field.
                    message = it.first()
                }
                inputLayout.error = message.toString();
                inputLayout.clearFocus()
            }
        }
    }


    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setToolbarTitle("解除绑定")

        // For example, "13812345678" is shown as "138****5678 (已绑定)"; a null phone shows the
        // prompt text instead.
        val phone = getCurrentAccount().phone
        // Mask the middle digits of the bound phone number
        changePhoneCurrentTextView.text = phone?.replaceRange(3, 7, "****")?.let { "${it} (已绑定)" } ?: "请输入手机号"
        changePhoneSubmitButton.background.setColorFilter(
                ColorUtils.getPrimaryColor(this),
                PorterDuff.Mode.SRC_OVER
        )

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        changePhoneSMSButton.setOnClickListener {
            requestSmsCode()
        }

        changePhoneSubmitButton.setOnClickListener {
            // The error view is hidden before every submit, and showErrors makes it visible again
            // if validation fails.
            errorMessageView.visibility = View.GONE
            submitUnbind()
        }
        changePhoneSMSEditText.onFocusChangeListener = this
    }


    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // The keyboard follows the SMS field's focus: it is hidden when focus leaves and shown on
        // the field when focus arrives.
        if (!hasFocus) {
            hideKeyboard()
        } else {
            InputUtils.showKeyboard(v as TextInputEditText)
        }
    }
}
