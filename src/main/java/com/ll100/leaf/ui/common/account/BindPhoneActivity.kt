/*
 * Binds a phone number to the signed-in account in two steps: the phone is validated and an SMS
 * code is requested, and then the phone, the typed code and the returned token are submitted. The
 * `smsVerification` token from step one is required by step two, so a code must be requested
 * before submit can pass validation. Server errors may carry a captcha challenge, whose key and
 * typed answer are kept and replayed on the next SMS request. Local and server validation problems
 * share the `errors` field, and `showErrors` draws them onto the message panel and the two input
 * layouts. A menu action leads to unbinding, gated by a typed confirmation when the account
 * requires a phone.
 */
package com.ll100.leaf.ui.common.account

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.Captcha
import com.ll100.leaf.client.AccountPhoneUpdate
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.SmsConfirmationChainRequest
import com.ll100.leaf.model.SessionToken
import com.ll100.leaf.model.User2
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.InputUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_user_phone)
class BindPhoneActivity : AuthenticatedActivity(), View.OnFocusChangeListener {
    /**
     * Assigned in onSafeCreate before any click handler can read it; showUnbindDialog depends on
     * its phoneRequired flag.
     */
    private lateinit var account: User2
    /**
     * Stays null until an SMS request succeeds; validateBindForm refuses to submit while it is
     * null.
     */
    private var smsVerification: SessionToken? = null
    /**
     * Set only from the launching intent's action and used only to change the header text.
     */
    private var fromAccountAction = false

    /**
     * Captcha key from the last challenge, sent with the next SMS request; any failed SMS request
     * resets it to null, while captchaCode keeps its last value.
     */
    private var captchaToken: String? = null
    private var captchaCode: String? = null
    /**
     * Shared by both validators, by server validation failures and by showErrors; each validator
     * clears it before adding entries.
     */
    var errors = ValidationErrors()

    /**
     * Each view getter calls findViewById on every access rather than caching the view.
     */
    val changePhoneCurrentTextView: TextView
        get() = findViewById(R.id.user_change_phone_current_textview)
    val changePhonePhoneEditText: TextInputEditText
        get() = findViewById(R.id.user_change_phone_phone_edittext)
    val changePhoneSMSButton: TextView
        get() = findViewById(R.id.user_change_phone_sms_button)
    val changePhoneSMSEditText: TextInputEditText
        get() = findViewById(R.id.user_change_phone_sms_edittext)
    val changePhoneSubmitButton: Button
        get() = findViewById(R.id.user_change_phone_submit_button)
    val errorMessageView: ErrorMessageView
        get() = findViewById(R.id.error_message_view)
    val phoneLayout: TextInputLayout
        get() = findViewById(R.id.phone_input_layout)
    val smsLayout: TextInputLayout
        get() = findViewById(R.id.sms_input_layout)

    /**
     * Disabling the button while a request is in flight keeps repeated taps from firing parallel
     * SMS requests.
     */
    private fun setSendButtonSending() {
        changePhoneSMSButton.isEnabled = false
        changePhoneSMSButton.text = "发送中..."
    }

    private fun resetSendButton() {
        changePhoneSMSButton.isEnabled = true
        changePhoneSMSButton.text = "获取验证码"
    }

    private fun openUnbindPhone() {
        val intent = Intent(this, UnbindPhoneActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        overridePendingTransition(R.anim.activity_slide_in_from_right, 0)
    }

    /**
     * The button is disabled first and re-enabled only on a validation failure, a request error or
     * the end of the countdown.
     */
    private fun requestSmsCode() {
        setSendButtonSending()
        if (!validatePhoneOnly()) {
            showErrors()
            resetSendButton()
            return
        }
        createSmsRequest(changePhonePhoneEditText.text.toString())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { sessionToken ->
                    smsVerification = sessionToken
                    // The button stays disabled here; the countdown's completion is what
                    // re-enables it.
                    startCountdown()
                },
                { error ->
                    captchaToken = null
                    resetSendButton()
                    // handleBindError returns false for error types it does not recognise, so
                    // those fall back to the generic error display.
                    if (!handleBindError(error)) {
                        showError(error)
                    }
                }
            )
    }

    /**
     * Builds a "binding" SMS request carrying the current captcha values, which may be null when
     * no challenge has occurred.
     */
    private fun createSmsRequest(phone: String): Observable<SessionToken> {
        val request = SmsConfirmationChainRequest()
        request.setEndpoint()
        request.putCaptcha(captchaToken, captchaCode)
        request.putType("binding")
        request.putPhone(phone)
        return request(request)
    }

    /**
     * The captcha key is stored at once, so confirming the dialog only needs to add the typed code
     * before the SMS request is replayed.
     */
    private fun showCaptchaDialog(captchaErrorObject: Captcha) {
        captchaToken = captchaErrorObject.captchaKey
        val captchaImageUrl = captchaErrorObject.captchaImageUrl

        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_captcha, null)
        dialogBuilder.setTitle("填写验证码")
        dialogBuilder.setView(dialogView)
        dialogBuilder.setNegativeButton("取消") { _, _ ->
            dismissCurrentDialog()
        }
        dialogBuilder.setPositiveButton("确认") { _, _ ->
            val editText = dialogView.findViewById<EditText>(R.id.captcha_edit_text)
            captchaCode = editText.text.toString()
            dismissCurrentDialog()
            // Clicking through the listener set in onSafeCreate hides the error panel and reruns
            // requestSmsCode, now with the captcha key and code.
            changePhoneSMSButton.callOnClick()
        }
        val imageView = dialogView.findViewById<ImageView>(R.id.captcha_imagecodes_image)

        // Glide.with rejects an activity that is already destroyed, so the image load is skipped
        // in that state.
        if (!isFinishingOrDestroyed()) {
            Glide.with(this).load(captchaImageUrl).into(imageView)
        }
        this.showBuilderDialog(dialogBuilder)
    }

    /**
     * Returns true when the error has been shown here: a captcha challenge opens the dialog, and
     * server field errors replace `errors` and are drawn.
     */
    private fun handleBindError(e: Throwable): Boolean {
        return when (e) {
            is ClientCaptchaRequiredException -> {
                showCaptchaDialog(e.captchaErrorObject)
                true
            }
            is ClientUnauthorizedException -> {
                showError(e)
                true
            }
            is ClientRequestInvalidException -> {
                errors = e.errors
                showErrors()
                true
            }
            else -> false
        }
    }

    /**
     * When the account requires a phone, the user must type the red phrase exactly before
     * UnbindPhoneActivity opens; otherwise it opens directly.
     */
    private fun showUnbindDialog() {
        if (account.phoneRequired) {
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
            val inflater: LayoutInflater = this.layoutInflater
            val confirmString = SpannableString("确定无法登陆")
            val dialogView = inflater.inflate(R.layout.dialog_unbind_phone, null)
            dialogBuilder.setTitle("填写验证码")
            dialogBuilder.setView(dialogView)
            val unbindString = SpannableStringBuilder("解绑手机号之后无法登陆, 请输入 \"")
            // The span covers the whole phrase, from 0 to its length, so only the text the user
            // must type appears in red within the assembled message.
            confirmString.setSpan(ForegroundColorSpan(Color.RED), 0, confirmString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            unbindString.append(confirmString)
            unbindString.append("\" 进行解绑")
            val textView = dialogView.findViewById<TextView>(R.id.unbind_text_view)
            textView.text = unbindString
            dialogBuilder.setNegativeButton("取消") { _, _ ->
                dismissCurrentDialog()
            }
            dialogBuilder.setPositiveButton("确认") { _, _ ->
                dialogView.findViewById<EditText>(R.id.unbind_edit_text).let {
                    // The comparison is exact, so extra spaces or any other difference lead to the
                    // toast instead of unbinding.
                    if (it.text.toString() == confirmString.toString()) {
                        dismissCurrentDialog()
                        openUnbindPhone()
                    } else {
                        showToast("解绑信息输入有误!")
                    }
                }
            }
            this.showBuilderDialog(dialogBuilder)
        } else {
            openUnbindPhone()
        }
    }

    /**
     * Sends the new phone, the typed SMS answer and the verification token as the id; success
     * stores the returned account in the session and finishes with RESULT_OK.
     */
    private fun submitNewPhone() {
        if (!validateBindForm()) {
            showErrors()
            return
        }
        showProgress("正在更新手机号码...")
        val accountPhoneUpdateRequest = AccountPhoneUpdate()
        accountPhoneUpdateRequest.usePathPhone()
        // validateBindForm has already rejected a null smsVerification, so this line is reached
        // only with a token present.
        accountPhoneUpdateRequest.setId(smsVerification!!.token)
        accountPhoneUpdateRequest.setSmsConfirmationAnswer(changePhoneSMSEditText.text.toString())
        accountPhoneUpdateRequest.setUnconfirmedPhone(changePhonePhoneEditText.text.toString())

        // doAfterTerminate runs dismissCurrentDialog after success and error alike.
        request(accountPhoneUpdateRequest).observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { this.dismissCurrentDialog() }
            .subscribe(
                { fetchedAccount ->
                    val accountSession = session
                    accountSession.updateAccount(fetchedAccount)
                    setResult(Activity.RESULT_OK)
                    finish()
                },
                { error ->
                    when (error) {
                        is ClientRequestInvalidException -> {
                            this.errors = error.errors
                            showErrors()
                        }
                        else -> showError(error)
                    }
                }
            )
    }

    /**
     * Both the blank-code rule and the missing-token rule add to sms_confirmation_answer. For
     * example, a blank phone, a blank code and no requested code give three entries, and the code
     * field shows only the first of its two messages.
     */
    private fun validateBindForm(): Boolean {
        errors.clear()
        if (changePhonePhoneEditText.text.isNullOrBlank()) {
            errors.add("unconfirmed_phone", "不能为空", "手机号不能为空")
        }
        if (changePhoneSMSEditText.text.isNullOrBlank()) {
            errors.add("sms_confirmation_answer", "不能为空", "验证码不能为空")
        }
        if (smsVerification == null) {
            errors.add("sms_confirmation_answer", "请获取验证码", "请获取验证码")
        }
        return if (errors.isNotEmpty()) {
            false
        } else {
            true
        }
    }

    /**
     * Clearing `errors` here also drops any server errors left from an earlier submit.
     */
    private fun validatePhoneOnly(): Boolean {
        errors.clear()
        if (changePhonePhoneEditText.text.isNullOrBlank()) {
            errors.add("unconfirmed_phone", "不能为空", "手机号不能为空")
        }
        return if (errors.isNotEmpty()) {
            false
        } else {
            true
        }
    }

    // Ticks once per second until 60 seconds have passed, then re-enables the send button
    private fun startCountdown() {
        // interval emits 0, 1, 2 and so on, one per second, and the label shows 60 minus the tick.
        // takeUntil passes the first tick above 60 and then completes, and resetSendButton
        // immediately overwrites that final label.
        Observable.interval(1, TimeUnit.SECONDS)
            .takeUntil { e -> e > 60 }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { resetSendButton() }
            .subscribe({
                changePhoneSMSButton.text = "重新发送(${60 - it})"
            }, {})
    }

    /**
     * The panel gets the full messages for both fields, and each layout shows the first message of
     * its own field.
     */
    fun showErrors() {
        errorMessageView.visibility = View.VISIBLE
        hashMapOf(
            "unconfirmed_phone" to phoneLayout,
            "sms_confirmation_answer" to smsLayout
        ).let { fieldWithError ->
            errorMessageView.showMessages(errors.fullMessage(fieldWithError.keys.toList()))
            fieldWithError.forEach { (field, textInputLayout) ->
                textInputLayout.error = null
                if (errors.hasError(field)) {
                    val messages: ArrayList<String>? = errors.errors[field]
                    textInputLayout.error = messages?.first().toString()
                    textInputLayout.clearFocus()
                }
            }
        }
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setToolbarTitle("手机号")
        account = getCurrentAccount()

        // Characters 3 to 6 are masked, so "13812345678" is shown as "138****5678".
        changePhoneCurrentTextView.text = account.phone.let {
            if (it.isNullOrBlank()) {
                "请输入手机号"
            } else {
                "您已绑定号码: ${it.replaceRange(3, 7, "****")}"
            }
        }
        // SRC_OVER paints the primary colour over the button's background drawable.
        changePhoneSubmitButton.background.setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)
        changePhoneSMSButton.setOnClickListener {
            errorMessageView.visibility = View.GONE
            requestSmsCode()
        }
        changePhoneSubmitButton.setOnClickListener {
            errorMessageView.visibility = View.GONE
            submitNewPhone()
        }

        // A supplied phone number is filled in and an SMS
        // code is requested right away, without a tap.
        intent.extras?.getString("phoneNumber")?.let {
            errorMessageView.visibility = View.GONE
            changePhonePhoneEditText.setText(it)
            // The extra is read after both listeners are set, so this SMS request behaves like a
            // tap on the send button.
            requestSmsCode()
        }
        this.fromAccountAction = UserPasswordActivity.getActionNeedBindPhone() == this.intent.action

        if (fromAccountAction) {
            // This replaces the phone text assigned above when the screen was opened for a
            // required binding.
            changePhoneCurrentTextView.text = "为了账户安全, 请先绑定手机"
        }

        // The unbind action is offered only when a phone is already bound.
        if (!account.phone.isNullOrBlank()) {
            setMenuAction("解除绑定", View.OnClickListener { showUnbindDialog() })
        }
        // Both inputs share this activity as their focus listener.
        listOf<TextInputEditText>(
            changePhoneSMSEditText,
            changePhonePhoneEditText
        ).forEach { it.onFocusChangeListener = this }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            hideKeyboard()
        } else {
            // The cast holds because onSafeCreate registers this listener only on
            // TextInputEditText fields.
            InputUtils.showKeyboard(v as TextInputEditText)
        }
    }
}
