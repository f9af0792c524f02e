/*
 * Collects a new password and its confirmation, checks locally that neither is blank, then submits
 * both with the reset token carried by the launching intent. Field errors live in the shared
 * errors object: local validation clears and refills it, and a server rejection replaces it.
 * showErrors then draws whatever that object holds, both in the summary view and on each input
 * layout. A successful request closes the screen.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.PerformPasswordReset
import com.ll100.leaf.model.PasswordReset
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_reset_password)
class ResetPasswordActivity : AuthenticatedActivity() {

    val passwordEditText by bindView<TextInputEditText>(R.id.user_forget_password_phone)
    val passwordConfirmationEditText by bindView<TextInputEditText>(R.id.user_forget_password_sms_edittext)
    val passwordLayout by bindView<TextInputLayout>(R.id.phone_input_layout)
    val passwordConfirmationLayout by bindView<TextInputLayout>(R.id.sms_input_layout)
    val forgetPasswordChangeSubmitButton by bindView<MaterialButton>(R.id.user_forget_password_change_submit_button)
    val errorMessageView by bindView<ErrorMessageView>(R.id.error_message_view)
    /**
     * This is a var because a server rejection swaps in a new ValidationErrors instance, and
     * validateFields clears and refills whichever instance is current.
     */
    var errors = ValidationErrors()

    private fun validateFields(): Boolean {
        errors.clear()
        if (passwordEditText.text.isNullOrBlank()) {
            errors.add("password", "不能为空字符", "新密码不能为空字符")
        }
        if (passwordConfirmationEditText.text.isNullOrBlank()) {
            errors.add("password_confirmation", "不能为空字符", "确认新密码不能为空字符")
        }
        // This is true only when nothing was added. For example, both fields filled gives true,
        // while a blank confirmation alone gives false.
        return !errors.isNotEmpty()
    }


    private fun submitResetPassword() {
        // The cast fails if the launching intent lacks a PasswordReset under "resetPassword". The
        // token it carries identifies the reset.
        val passwordReset = intent.getSerializableExtra("resetPassword") as PasswordReset

        val password = passwordEditText.text.toString()
        val passwordConfirmation = passwordConfirmationEditText.text.toString()

        // Blank fields stop here, so no request is sent and the previous errors are replaced by
        // the local ones.
        if (!validateFields()) {
            showErrors()
            return
        }
        val u = PerformPasswordReset().also {
            it.resolvePath()
            it.setId(passwordReset.resetPasswordToken)
            it.setPassword(password)
            it.setPasswordConfirmation(passwordConfirmation)
        }
        // doFinally dismisses any current dialog on success and on failure alike.
        request(u).observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::dismissCurrentDialog)
                .subscribe({
                    finish()
                }, {
                    // Only server validation failures are shown, and any other error is dropped
                    // silently here.
                    if (it is ClientRequestInvalidException) {
                        errors = it.errors
                        showErrors()
                    }
                })
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setToolbarTitle("重置密码")

        forgetPasswordChangeSubmitButton.setOnClickListener {
            submitResetPassword()
        }
    }

    fun showErrors() {
        errorMessageView.visibility = View.VISIBLE

        // Maps server field keys to their input layouts. The same key list is passed to
        // fullMessage for the summary.
        val errorFields = hashMapOf(
                "password" to passwordLayout,
                "password_confirmation" to passwordConfirmationLayout
        )

        errorMessageView.showMessages(errors.fullMessage(errorFields.keys.toList()))

        for ((fieldName, layout) in errorFields) {
            // The error is cleared first, so a field that is now valid loses the message from an
            // earlier attempt.
            layout.error = null
            if (errors.hasError(fieldName)) {
                // Only the first message for the field is shown on its layout.
                layout.error = errors.errors[fieldName]?.first().toString()
                layout.clearFocus()
            }
        }
    }
}
