/*
 * Runs the account checks that follow a login: phone binding, SMS re-verification, and the final
 * hop to the student or teacher main screen. The dialogs call sendSmsCode, which stores the
 * returned SessionToken in smsToken; submitPhoneBinding later sends that token with the typed
 * code, while submitUpgradeCaptcha sends its code through verifyCaptcha. When the server demands a
 * picture captcha, handleSmsError opens the captcha dialog, which stores captchaKey and
 * captchaCode and re-clicks the SMS button so the retried request carries them. Both success paths
 * end in completeLogin, which tracks the event and calls navigateToMainActivity. The account field
 * must be set before any dialog runs, because the success paths read it.
 */
package com.ll100.leaf.ui.common.account

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountPhoneUpdate
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.AccountUpgrade
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.SmsConfirmationChainRequest
import com.ll100.leaf.model.Session
import com.ll100.leaf.model.SessionToken
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.internals.AnkoInternals

open class AccountLoginActivity : BaseActivity() {
    /**
     * Set only by a successful sendSmsCode; submitPhoneBinding checks isInitialized before reading
     * it, so a binding cannot be submitted before a code was sent.
     */
    lateinit var smsToken: SessionToken
    lateinit var loginSession: Session
    /**
     * Must be assigned before showSmsVerificationDialog, submitPhoneBinding or
     * submitUpgradeCaptcha run, since their paths read it and reading a lateinit before assignment
     * throws.
     */
    lateinit var account: User2
    /**
     * Filled from the captcha dialog and attached to the next SMS request; both stay null until
     * the server first asks for a captcha.
     */
    var captchaKey: String? = null
    var captchaCode: String? = null

    @SuppressLint("SetTextI18n")
    private fun disableSmsButton(button: Button) {
        button.isEnabled = false
        button.text = "发送中..."
    }

    @SuppressLint("SetTextI18n")
    private fun enableSmsButton(button: Button) {
        button.isEnabled = true
        button.text = "获取验证码"
    }

    private fun requestSmsCode(phone: String, type: String): Observable<SessionToken> {
        val smsRequest = SmsConfirmationChainRequest()
        smsRequest.setEndpoint()
        // On a first attempt both captcha values may be null; they only carry values after the
        // captcha dialog was confirmed.
        smsRequest.putCaptcha(captchaKey, captchaCode)
        smsRequest.putPhone(phone)
        smsRequest.putType(type)

        return request(smsRequest)
    }

    /**
     * Observable.interval emits 0 first, one second in, so the label starts at 重新发送(60); takeUntil
     * lets the value 61 through and then completes, after which doOnComplete re-enables the button
     * and restores its text.
     */
    private fun startCountdown(button: Button) {
        // 每秒刷新倒计时, 结束后恢复按钮
        Observable.interval(1L, TimeUnit.SECONDS)
            .takeUntil(CountdownPredicate)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { enableSmsButton(button) }
            .subscribe(CountdownConsumer(button), ErrorIgnoringConsumer)
    }


    /**
     * Sends the SMS answer as an account upgrade and emits the resulting Session; in this activity
     * it is called from submitUpgradeCaptcha.
     */
    fun verifyCaptcha(answer: String): Observable<Session> {
        showProgress("正在验证, 请稍后")
        val upgradeRequest = AccountUpgrade()
        upgradeRequest.usePathUpgrade()
        upgradeRequest.setSmsConfirmationAnswer(answer)
        return request(upgradeRequest)
    }

    fun completeLogin(account: User2) {
        dismissCurrentDialog()
        mixpanel.trackEventWithProps("用户登陆", account)
        navigateToMainActivity(account)
    }

    fun showCaptchaDialog(headers: Map<String, String>, smsButton: Button) {
        // Either header may be absent from the map, leaving captchaKey or imageUrl null.
        captchaKey = headers["captcha-key"]
        val imageUrl = headers["captcha-image-url"]
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)

        val dialogView = layoutInflater.inflate(R.layout.dialog_captcha, null)
        builder.setTitle("填写验证码")
        builder.setView(dialogView)

        builder.setNegativeButton("取消") { _, _ -> dismissCurrentDialog() }

        builder.setPositiveButton("确认") { _, _ ->
            val text = dialogView.findViewById<EditText>(R.id.captcha_edit_text)
            // The code is stored instead of sent: re-clicking the SMS button re-runs its click
            // listener, such as the binding dialog's, and requestSmsCode then attaches captchaKey
            // and captchaCode.
            captchaCode = text.text.toString()
            dismissCurrentDialog()
            // 重新获取短信验证码
            smsButton.callOnClick()
        }

        val imageView = dialogView.findViewById<ImageView>(R.id.captcha_imagecodes_image)
        // 加载图片
        if (!this.isFinishingOrDestroyed()) {
            // Skipped when the activity is finishing or destroyed, because Glide will not load
            // into a destroyed activity.
            Glide.with(this).load(imageUrl).into(imageView)
        }

        showBuilderDialog(builder)
    }

    open fun showBindPhoneDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        val view = layoutInflater.inflate(R.layout.dialog_bind_phone, null)
        builder.setMessage("您的账户存在安全风险, 请先绑定手机号")
        builder.setView(view)

        val smsButton = view.findViewById<Button>(R.id.user_phone_bind_sms_button)
        val phoneEditText = view.findViewById<EditText>(R.id.bind_phone_edit_text)

        smsButton.setOnClickListener {
            // A blank phone stops here with a toast; no request is made and the button stays
            // enabled.
            if (phoneEditText.text.isNullOrBlank()) {
                Toast.makeText(this@AccountLoginActivity, "请先输入手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            sendSmsCode(smsButton, phoneEditText.text.toString(), "binding")
        }

        builder.setNegativeButton("取消") { _, _ ->
            dismissCurrentDialog()
        }

        builder.setPositiveButton("确认") { _, _ ->
            val text = view.findViewById<EditText>(R.id.bind_edit_text)
            val phone = phoneEditText.text.toString()

            // When validation fails the handler returns before dismissCurrentDialog; otherwise the
            // dialog is dismissed while the request is still in flight.
            if (submitPhoneBinding(text, phone)) return@setPositiveButton
            dismissCurrentDialog()
        }


        showBuilderDialog(builder)
    }

    /**
     * Returns true only when validation failed and nothing was sent. Needs smsToken, so an SMS
     * must have been sent successfully first, otherwise nothing is sent.
     */
    fun submitPhoneBinding(editText: EditText, phone: String): Boolean {
        val text = editText
        if (text.text.isNullOrBlank()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return true
        }

        if (!this::smsToken.isInitialized) {
            Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show()
            return true
        }

        val phoneRequest = AccountPhoneUpdate()
        phoneRequest.usePathPhone()
        phoneRequest.setId(smsToken.token)
        phoneRequest.setSmsConfirmationAnswer(editText.text.toString())
        phoneRequest.setUnconfirmedPhone(phone)
        // doAfterTerminate dismisses the current dialog after success and after error alike, on
        // top of the dismiss call in the success branch.
        request(phoneRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                dismissCurrentDialog()
            }
            .subscribe({ user ->
                //如果电话号码更新成功，取消掉弹框后走登录调转逻辑...
                dismissCurrentDialog()
                // Only the local account object and session are updated with the new phone; the
                // user emitted by the request is not read.
                account.phone = phone
                session.updateAccount(account)//没有调接口L获取当前用户信息，直接对本地的session进行更新
                completeLogin(account)
            }, { e ->
                showError(e)
            })
        return false
    }

    fun handleSmsError(
        e: Throwable,
        smsButton: Button
    ): Boolean {
        // A true result tells sendSmsCode that the error has already been presented, so it skips
        // its generic showError.
        if (e is ClientCaptchaRequiredException) {
            showCaptchaDialog(e.headers, smsButton)
            return true
        }
        if (e is ClientUnauthorizedException) {
            showError(e)
            return true
        }

        return false
    }

    fun showSmsVerificationDialog() {
        val builder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.dialog_sms_verification, null)
        builder.setMessage("您的账户存在安全风险, 我们需要验证您的手机号码以确保您的账户安全")
        builder.setView(view)

        val smsButton = view.findViewById<Button>(R.id.user_forget_password_sms_button)
        // The code is sent as soon as the dialog is built, before it is shown; account.phone must
        // be non-null or the !! throws.
        runOnUiThread { sendSmsCode(smsButton, account.phone!!, "upgrade") }

        builder.setNegativeButton("取消") { _, _ -> dismissCurrentDialog() }


        builder.setPositiveButton("确认") { _, _ ->
            val text = view.findViewById<EditText>(R.id.captcha_edit_text)

            // The dialog is dismissed right after this call, whatever it returns; success and
            // error are handled later in its subscribe callbacks.
            submitUpgradeCaptcha(text)

            dismissCurrentDialog()
        }

        showBuilderDialog(builder)
    }

    fun submitUpgradeCaptcha(editText: EditText): Boolean {
        if (editText.text.isNullOrBlank()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return true
        }

        verifyCaptcha(editText.text.toString())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ session2 ->
                session2.requireUpgrade = false
                loginSession = session2
                // The new session is handed to the api client before navigation, so later requests
                // use the upgraded token.
                api.updateToken(session2)
                completeLogin(account)
            }, { e ->
                showError(e)
            })
        return false
    }

    fun navigateToMainActivity(account: User2) {
        // Students go to StudentMainActivity and every other account goes to TeacherMainActivity.
        if (account.isStudent) {
            // The main activity is started only when accountState.isEnabled is false; this
            // activity finishes in both cases.
            if (!accountState.isEnabled) {
                val intent = AnkoInternals.createIntent(this@AccountLoginActivity, StudentMainActivity::class.java, arrayOf())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
            finish()
        } else {
            if (!accountState.isEnabled) {
                val intent = AnkoInternals.createIntent(this@AccountLoginActivity, TeacherMainActivity::class.java, arrayOf())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
            finish()
        }
    }

    fun sendSmsCode(smsButton: Button, phone: String, type: String) {
        // The button is disabled first so that a second tap cannot start another request while one
        // is pending.
        disableSmsButton(smsButton)
        requestSmsCode(phone, type)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ token ->
                smsToken = token
                startCountdown(smsButton)
            }, { e ->
                captchaKey = null
                enableSmsButton(smsButton)
                if (handleSmsError(e, smsButton)) return@subscribe
                showError(e)
            })
    }

    open fun fetchCurrentAccount(): Observable<User2> {
        val accountRequest = AccountRequest()
        accountRequest.setAccountPath()

        return request(accountRequest)
    }

    companion object {
        val REQUEST_CODE = 101                 // 请求码
    }
}
