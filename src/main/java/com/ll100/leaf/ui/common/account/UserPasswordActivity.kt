/*
 * Lets a signed-in user change their password. On creation it wires up the submit button and the
 * keyboard focus handling. If the account has no phone, it first sends the user to phone binding
 * and closes when that does not end with RESULT_OK. Submitting checks locally that all three
 * fields are non-blank and then sends a PasswordUpdateRequest. Success returns to the previous
 * screen, and a ClientRequestInvalidException swaps in the server's validation errors. The errors
 * field is shared by validate, showErrors and the request's failure path, so showErrors always
 * renders whichever of those wrote it last.
 */
package com.ll100.leaf.ui.common.account

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.PasswordUpdateRequest
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.InputUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_user_password)
class UserPasswordActivity : AuthenticatedActivity(),
    View.OnFocusChangeListener {

    val changePasswordCurrentEditText: TextInputEditText by bindView(R.id.user_change_password_current_et)
    val currentPasswordLayout: TextInputLayout by bindView(R.id.current_password_layout)
    val changePasswordEditText: TextInputEditText by bindView(R.id.user_change_password_et)
    val newPasswordLayout: TextInputLayout by bindView(R.id.new_password_layout)
    val submitButton: Button by bindView(R.id.submit_button)
    val changePasswordConfirmationEditText: TextInputEditText by bindView(R.id.user_change_password_confirmation_et)
    val confirmPasswordLayout: TextInputLayout by bindView(R.id.confirm_new_password_layout)

    val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

    /**
     * Replaced wholesale by server errors on an invalid request, and cleared and refilled by each
     * local validation.
     */
    var errors = ValidationErrors()

    /**
     * The progress dialog is closed before leaving, and the back action is posted to the UI
     * thread.
     */
    private fun goBack() {
        dismissCurrentDialog()
        runOnUiThread { onBackPressed() }
    }

    /**
     * Only blankness is checked here. A mismatched confirmation or a wrong current password is
     * left for the server to report.
     */
    private fun validate(): Boolean {
        errors.clear()

        val currentPassword = changePasswordCurrentEditText.text
        if (currentPassword == null || currentPassword.isBlank()) {
            errors.add("current_password", "不能为空", "旧密码不能为空")
        }

        val password = changePasswordEditText.text
        if (password == null || password.isBlank()) {
            errors.add("password", "不能为空", "新密码不能为空")
        }

        val passwordConfirmation = changePasswordConfirmationEditText.text
        if (passwordConfirmation == null || passwordConfirmation.isBlank()) {
            errors.add("password_confirmation", "不能为空", "确认新密码不能为空")
        }

        return !errors.isNotEmpty()
    }

    /**
     * Keys are the error field names used by both validate and the server response. Each maps to
     * the layout that shows that field's inline error.
     */
    fun showErrors() {
        errorMessageView.visibility = View.VISIBLE

        var errorFields = hashMapOf(
            "current_password" to currentPasswordLayout,
            "password" to newPasswordLayout,
            "password_confirmation" to confirmPasswordLayout
        )

        // The summary view lists messages only for these three fields, in the key order of the
        // hash map.
        errorMessageView.showMessages(errors.fullMessage(errorFields.keys.toList()))

        // Every layout is reset first, so fields that are now valid lose their old message. Each
        // invalid field shows only its first error.
        errorFields.forEach { (field, layout) ->
            layout.error = null
            if (errors.hasError(field)) {
                layout.error = errors.errors[field]?.first().toString()
                layout.clearFocus()
            }
        }
    }

    /**
     * Request code 0 and the custom action ask BindPhoneActivity to return a result, which
     * onActivityResult then checks.
     */
    fun redirectToBindPhoneIfNeeded() {
        if (getCurrentAccount().phone.isNullOrBlank()) {
            startActivityForResult(intentFor<BindPhoneActivity>().setAction(actionNeedBindPhone), 0)
        }
    }

    fun submit() {
        // Values are read before validation. A null text becomes the string "null", but validate
        // rejects that case before anything is sent.
        val current = changePasswordCurrentEditText.text.toString()
        val newPassword = changePasswordEditText.text.toString()
        val newPasswordConfirmation = changePasswordConfirmationEditText.text.toString()


        // The summary is hidden at the start of each attempt, and showErrors makes it visible
        // again only when there are errors.
        errorMessageView.visibility = View.GONE

        if (!validate()) {
            showErrors()
            return
        }

        showProgress("正在保存")
        val newRequest = PasswordUpdateRequest()
        newRequest.setPath()
        newRequest.setCurrentPassword(current)
        newRequest.setPassword(newPassword)
        newRequest.setPasswordConfirmation(newPasswordConfirmation)

        // The dialog is dismissed on both success and failure; invalid-request errors are shown on
        // the form, other failures as an error.
        request(newRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { dismissCurrentDialog() }
                .subscribe(Consumer { account ->
                    goBack()
                }
                    , Consumer { throwable ->
                    when (throwable) {
                        is ClientRequestInvalidException -> {
                            // Server errors replace the local ones, so showErrors maps them onto
                            // the same three fields.
                            errors = throwable.errors
                            showErrors()
                        }
                        else -> showError(throwable)
                    }
                })
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setToolbarTitle("修改密码")

        // The primary color is drawn over the button's background drawable.
        submitButton.getBackground().setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)
        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@UserPasswordActivity.submit()
            }
        })

        // Runs on every creation. A blank or null phone starts binding before the form can be
        // used.
        redirectToBindPhoneIfNeeded()

        listOf<TextInputEditText>(
            changePasswordCurrentEditText,
            changePasswordEditText,
            changePasswordConfirmationEditText
        ).forEach { editText ->
            editText.setOnFocusChangeListener(this)
        }
    }

    /**
     * The request code is not checked, so any non-OK result from any started activity closes this
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Leave the screen when phone binding was not completed
        if (resultCode != Activity.RESULT_OK) {
            finish()
        }
    }

    /**
     * Moving focus between fields hides the keyboard and then reopens it for the newly focused
     * field.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            hideKeyboard()
        } else {
            InputUtils.showKeyboard(v as TextInputEditText)
        }
    }

    /**
     * The action string is exposed through a getter so that BindPhoneActivity callers can compare
     * against the same value.
     */
    companion object {
        private var actionNeedBindPhone = "action_need_bind_phone"

        fun getActionNeedBindPhone(): String {
            return actionNeedBindPhone
        }
    }
}
