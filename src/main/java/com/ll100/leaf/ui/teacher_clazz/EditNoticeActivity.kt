/*
 * Lets a teacher edit an existing class notice's title, content and deadline, sends the change to
 * the server, and hands the updated notice back to the caller. onSafeCreate reads the notice and
 * class from the intent and fills the fields. It also wires the deadline field to a date picker
 * and the action button to submitNotice. submitNotice runs local checks first, and both local and
 * server validation failures land in errors, which showErrors draws. On success returnNotice sets
 * the result and closes the screen.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClazzNoticeUpdateRequest
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model.ExpiringNotice
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.InputUtils
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.joda.time.DateTime

@ContentLayout(R.layout.activity_create_notice)
class EditNoticeActivity : AuthenticatedActivity(), View.OnFocusChangeListener {

    val titleEditText by bindView<EditText>(R.id.create_notice_title_edit_text)
    val titleLayout by bindView<TextInputLayout>(R.id.create_notice_title_layout)
    val deadLineAtLayout by bindView<EditText>(R.id.create_notice_deadline_at_item_time)
    val contentEditText by bindView<EditText>(R.id.create_notice_content_edit_text)
    val contentLayout by bindView<TextInputLayout>(R.id.create_notice_content_layout)
    val actionButton by bindView<MaterialButton>(R.id.create_notice_content_create_floating)
    val errorMessageView by bindView<ErrorMessageView>(R.id.error_message_view)

    lateinit var notice: ExpiringNotice
    /**
     * Deadline being edited. It starts as the notice's own expiry and is replaced by each date the
     * picker returns, so it must be set before displayExpiredAt runs.
     */
    lateinit var expiredAt: DateTime
    lateinit var clazz: UserProfile
    /**
     * Shared by local checks and server replies: validateInputs clears and fills it, a rejected
     * update request replaces it, and showErrors reads it.
     */
    var errors: ValidationErrors = ValidationErrors()

    /**
     * Sends the updated notice back under the "notice" extra with the result code
     * NoticesDetailActivity defines, then closes this screen.
     */
    private fun returnNotice(returnedNotice: ExpiringNotice) {
        val intent = Intent()
        intent.putExtra("notice", returnedNotice)
        setResult(NoticesDetailActivity.getResultCode(), intent)
        finish()
    }
    /**
     * Opens a picker at current's date and calls callback with the chosen day at midnight. Joda
     * months run 1 to 12 and the picker's run 0 to 11, so March goes in as 2 and a pick of 2 comes
     * back as month 3.
     */
    private fun showDatePicker(current: DateTime, minDate: DateTime?, callback: (DateTime) -> Unit) {
        val dialog = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    callback(DateTime(year, month + 1, dayOfMonth, 0, 0))
                },
                current.year,
                current.monthOfYear - 1,
                current.dayOfMonth
        )

        // When minDate is given, days before it cannot be picked.
        minDate?.run { dialog.datePicker.minDate = minDate.millis }
        dialog.show()
    }

    private fun displayExpiredAt() {
        deadLineAtLayout.setText(DateFormatUtils.formatDate(expiredAt.toDate(), DateFormatUtils.datePattern))
    }

    private fun submitNotice() {
        val title = titleEditText.text.toString()
        val content = contentEditText.text.toString()
        // Local checks run before any request is built. On failure the errors are shown and the
        // button is left enabled so the user can correct the fields and submit again.
        if (!validateInputs()) {
            showErrors()
            actionButton.isEnabled = true
            return
        }
        val updateRequest = ClazzNoticeUpdateRequest()
        updateRequest.useClazzNoticeEndpoint()
        updateRequest.setClazz(clazz.id.toLong())
        updateRequest.setNotice(notice.id.toLong())
        updateRequest.setContent(content)
        updateRequest.setTitle(title)
        updateRequest.setExpiredAt(expiredAt)
        // On success the server's notice goes back to the caller. Validation failures from the
        // server go through the same error display as local checks.
        request(updateRequest)
                .subscribe(Consumer {
                    returnNotice(it)
                }, Consumer {
                    if (it is ClientRequestInvalidException) {
                        this.errors = it.errors
                        showErrors()
                    }
                })
    }

    private fun validateInputs(): Boolean {
        errors.clear()
        // A null text counts as blank, because null != false is true.
        if (titleEditText.text?.isBlank() != false) {
            errors.add("title", "不能为空字符", "标题不能为空")
        }
        if (contentEditText.text?.isBlank() != false) {
            errors.add("content", "不能为空字符", "内容不能为空")
        }
        // True only when neither field added an error.
        return !errors.isNotEmpty()
    }

    /**
     * Shows the combined messages for title and content in the banner. Each field's inline error
     * is reset first, then set to its first message if it has one, so fields fixed since the last
     * attempt lose their error.
     */
    fun showErrors() {
        errorMessageView.visibility = View.VISIBLE
        val errorsHashMap = hashMapOf(
                "title" to titleLayout,
                "content" to contentLayout
        )
        errorMessageView.showMessages(errors.fullMessage(errorsHashMap.keys.toList()))
        errorsHashMap.forEach { entry ->
            entry.value.error = null
            if (errors.hasError(entry.key)) {
                entry.value.error = errors.errors[entry.key]?.first().toString()
                entry.value.clearFocus()
            }
        }
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        notice = intent.getSerializableExtra("notice") as ExpiringNotice
        clazz = intent.getSerializableExtra("clazz") as UserProfile
        setToolbarTitle("编辑公告")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // expiredAt must be assigned here, before displayExpiredAt reads it.
        expiredAt = DateTime(notice.expiredAt)
        val publishedAt = DateTime(notice.publishedAt)

        displayExpiredAt()
        // Each of these fields shows the keyboard when focused and hides it when focus leaves.
        listOf(titleEditText, deadLineAtLayout, contentEditText).forEach { it.onFocusChangeListener = this@EditNoticeActivity }

        // The deadline field takes no typing; its value comes only from the picker opened on
        // click.
        deadLineAtLayout.inputType = InputType.TYPE_NULL

        titleEditText.setText(notice.title)
        contentEditText.setText(notice.content)
        deadLineAtLayout.setOnClickListener {
            // Today is the earliest selectable day. A chosen day replaces expiredAt and redraws
            // the field.
            showDatePicker(expiredAt, DateTime.now()) {
                expiredAt = it
                displayExpiredAt()
            }
        }

        actionButton.setOnClickListener {
            submitNotice()
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            hideKeyboard()
        } else {
            // The cast holds because onSafeCreate registers this listener only on EditText views.
            InputUtils.showKeyboard(v as EditText)
        }

    }
}
