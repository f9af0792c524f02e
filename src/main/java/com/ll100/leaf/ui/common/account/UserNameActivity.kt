/*
 * Lets a signed-in user change their display name. The field starts with the account's
 * displayName. Submitting first checks locally that the field is not blank and shows any error in
 * both the error view and the input layout. Otherwise it sends the text as the nickname in a
 * ProfileUpdateRequest. The returned account replaces the one in the session, the progress dialog
 * closes and the screen goes back, while request failures go to showError.
 */
package com.ll100.leaf.ui.common.account

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ProfileUpdateRequest
import com.ll100.leaf.model.User2
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.InputUtils
import lib.common.layout.ContentLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@ContentLayout(R.layout.activity_user_name)
class UserNameActivity: AuthenticatedActivity() {
    val changeNameEditText: TextInputEditText by bindView(R.id.user_change_name_et)
    val submitButton: MaterialButton by bindView(R.id.submit_button)
    val inputLayout: TextInputLayout by bindView(R.id.text_input_layout)
    val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

    /**
     * Filled only by validateName under the "names" key and read by showNameError.
     */
    var errors: ValidationErrors = ValidationErrors()

    /**
     * Runs after the request succeeds: it closes the "正在保存" progress dialog, stores the server's
     * returned account in the session, then leaves the screen.
     */
    private fun saveAccount(account: User2) {
        dismissCurrentDialog()
        session.updateAccount(account)
        runOnUiThread {
            onBackPressed()
        }
    }

    private fun showNameError() {
        errorMessageView.visibility = View.VISIBLE
        errorMessageView.showMessages(errors.fullMessage(listOf("names")))

        if (errors.hasError("names")) {
            // Focus is requested and then cleared from both the edit text and the layout, so the
            // error text stays visible without the keyboard opening.
            changeNameEditText.requestFocus()
            @Suppress("UNCHECKED_CAST")
            val errorMessage = errors.errors["names"] as ArrayList<String>?
            inputLayout.error = errorMessage?.first().toString()
            inputLayout.editText!!.clearFocus()
            inputLayout.clearFocus()
        }
    }

    private fun validateName(): Boolean {
        errors.clear()

        if (changeNameEditText.text.isNullOrBlank()) {
            errors.add("names", "不能为空", "姓名不能为空")
        }
        // True only when the blank check recorded nothing.
        return errors.isNotEmpty().not()
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        val account = getCurrentAccount()
        setToolbarTitle("修改昵称")
        submitButton.background.setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)
        // The form starts with the current name, so the user edits it rather than retyping it.
        changeNameEditText.setText(account.displayName)

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        submitButton.setOnClickListener {
            submitName()
        }

        changeNameEditText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                hideKeyboard()
            } else {
                InputUtils.showKeyboard(v as TextInputEditText)
            }
        }
    }

    fun submitName() {
        // The error view is hidden before each attempt and shown again only if validation fails.
        errorMessageView.visibility = View.GONE
        if (!validateName()) {
            showNameError()
            return
        }
        showProgress("正在保存")
        request(ProfileUpdateRequest().apply {
            setPath()
            setNickname(changeNameEditText.text.toString())
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            saveAccount(it)
        }, {
            // Request failures go to showError here, so they never reach the field-level error
            // display.
            showError(it)
        })
    }
}
