/*
 * Asks users without a phone number to bind one, at most once per calendar day. checkAndPrompt
 * decides whether to prompt and stores today's date in the session before it calls the abstract
 * promptBindPhone. showBindPhoneDialog offers a ready dialog that reads a number and hands it to
 * BindPhoneActivity. The shared state is the session's bindPhoneCheckDate, which isPromptedToday
 * reads and checkAndPrompt writes.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AccountSession
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.User2
import java.text.SimpleDateFormat
import org.joda.time.DateTime

interface PhoneBindPrompt {
    fun promptBindPhone(activity: AuthenticatedActivity)

    // Prompts at most once a day for accounts without a phone number
    fun checkAndPrompt(activity: AuthenticatedActivity, account: User2) {
        // Any non-null phone value ends the check before the session is touched.
        account.phone?.let { return }

        val session = activity.session
        if (isPromptedToday(session)) return

        // The date is stored before prompting, so a dismissed or failed prompt still counts for
        // today.
        session.bindPhoneCheckDate.set(DateTime.now().toDate())
        promptBindPhone(activity)
    }

    private fun isPromptedToday(session: AccountSession): Boolean {
        // Both dates are formatted as yyyyMMdd in the default time zone and compared as text. For
        // example, a stored 23:59 on one day and a current 00:01 on the next give different
        // strings, so the prompt shows again.
        var format = SimpleDateFormat("yyyyMMdd")
        if (session.bindPhoneCheckDate.get() != null) {
            if (format.format(session.bindPhoneCheckDate.get()!!) == format.format(DateTime.now().toDate())) return true
        }
        return false
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so it closes only through the
     * ignore button or a non-empty submit.
     */
    fun showBindPhoneDialog(activity: AuthenticatedActivity) {
        var builder = AlertDialog.Builder(activity)
        var dialog = builder.create()
        var dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_ask_bind_phone, null)

        dialog.setView(dialogView)
        dialog.setCancelable(false)

        val ignoreButton: TextView = dialogView.findViewById(R.id.ignore_button)
        val dismissButton: MaterialButton = dialogView.findViewById(R.id.notice_dialog_dismiss_button)
        val phoneLayout: TextInputLayout = dialogView.findViewById(R.id.phone_layout)
        val phoneEditText: TextInputEditText = dialogView.findViewById(R.id.user_change_password_current_et)
        phoneEditText.requestFocus()

        ignoreButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })

        dismissButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                val phoneNumber = phoneEditText.text?.toString()

                // The old error is cleared first so that a corrected entry does not keep the
                // earlier message.
                phoneLayout.error = null
                if (phoneNumber == null || phoneNumber.length == 0) {
                    phoneLayout.error = "手机号不能为空"
                } else {
                    // Only emptiness is checked here. The raw text goes to BindPhoneActivity under
                    // the "phoneNumber" extra, and the dialog closes after that activity starts.
                    val intent = Intent(activity, BindPhoneActivity::class.java)
                    intent.putExtra("phoneNumber", phoneNumber)

                    activity.startActivity(intent)
                    dialog.dismiss()
                }

            }
        })

        dialog.show()
    }
}
