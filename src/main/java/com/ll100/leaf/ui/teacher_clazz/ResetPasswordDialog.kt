/*
 * Shows a small untitled dialog with a student's usercode and the password of the given account;
 * tapping the cancel text closes it.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.StudentProfile
import com.jakewharton.rxbinding2.view.RxView
import kotterknife.bindView

class ResetPasswordDialog(context: Context, private val student: StudentProfile, private val password: Account) : Dialog(context) {

    // Views bound lazily by id
    val cancelTextView: TextView by bindView(R.id.reset_password_cancel_text)

    val nameTextView: TextView by bindView(R.id.reset_password_name)

    val passwordTextView: TextView by bindView(R.id.reset_password_pwd)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This has to run before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_reset_password)

        // The bound views resolve only after setContentView, so these lines must stay below it.
        RxView.clicks(cancelTextView).subscribe {
            cancel()
        }
        nameTextView.text = student.usercode
        passwordTextView.text = password.password
    }

}
