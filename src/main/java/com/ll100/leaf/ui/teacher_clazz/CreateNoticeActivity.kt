/*
 * Lets the user write a notice for a class, pick its expiry date and submit it to the server. On
 * create, the screen sets a default deadline, reads the class from the launching intent and wires
 * up the date picker and the submit button. Submitting checks title and content locally, then
 * sends a ClazzNoticeCreateRequest. Local and server validation errors both land in the errors
 * field and are drawn by showErrors. A created notice goes back to the caller as the activity
 * result.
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
import com.ll100.leaf.client.ClazzNoticeCreateRequest
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.ExpiringNotice
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.InputUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.joda.time.DateTime

@ContentLayout(R.layout.activity_create_notice)
class CreateNoticeActivity : AuthenticatedActivity(), View.OnFocusChangeListener {
    val titleEditText: EditText by bindView(R.id.create_notice_title_edit_text)
    val titleLayout: TextInputLayout by bindView(R.id.create_notice_title_layout)
    val deadLineAtLayout: EditText by bindView(R.id.create_notice_deadline_at_item_time)
    val contentEditText: EditText by bindView(R.id.create_notice_content_edit_text)
    val contentLayout: TextInputLayout by bindView(R.id.create_notice_content_layout)
    val actionButton: MaterialButton by bindView(R.id.create_notice_content_create_floating)
    val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

    lateinit var clazz: Clazz

    /**
     * Replaced by setDefaultDeadline in onSafeCreate before it is shown or sent.
     */
    var deadlineTime: DateTime = DateTime.now()
    /**
     * Cleared on each local check and replaced wholesale by the server's errors when the request
     * is rejected as invalid.
     */
    var errors: ValidationErrors = ValidationErrors()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setToolbarTitle("新增公告")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // The default must be set before setDeadlineText renders it.
        setDefaultDeadline()
        setDeadlineText()

        // The launcher must pass the class as a Serializable extra under "clazz"; if the extra is
        // absent, the cast to a non-null type throws.
        clazz = intent.getSerializableExtra("clazz") as Clazz

        listOf(titleEditText, deadLineAtLayout, contentEditText).forEach {
            it.onFocusChangeListener = this
        }

        // TYPE_NULL blocks typing, so the date can only change through the picker.
        deadLineAtLayout.inputType = InputType.TYPE_NULL
        deadLineAtLayout.setOnClickListener {
            // Passing now as the minimum keeps past days from being chosen.
            showDatePicker(deadlineTime, DateTime.now()) {
                deadlineTime = it
                setDeadlineText()
            }
        }

        actionButton.setOnClickListener {
            actionButton.isEnabled = false
            submit()
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            hideKeyboard()
        } else {
            // Only the three EditTexts registered above use this listener, so the cast holds.
            InputUtils.showKeyboard(v as EditText)
        }
    }

    // Defaults to the next day, moved forward to Monday when it falls on a weekend
    private  fun setDefaultDeadline() {
        val dateTime = DateTime.now().plusDays(1)
        // Joda numbers Monday as 1, so 6 and 7 are Saturday and Sunday. Run on a Friday, tomorrow
        // is 6 and two more days reach Monday, keeping the current time of day.
        when(dateTime.dayOfWeek) {
            6 -> deadlineTime = dateTime.plusDays(2)
            7 -> deadlineTime = dateTime.plusDays(1)
            else -> deadlineTime = dateTime
        }
    }

    private fun setDeadlineText() {
        deadLineAtLayout.setText(DateFormatUtils.formatDate(deadlineTime.toDate(), DateFormatUtils.datePattern))
    }

    private fun showDatePicker(dateTime: DateTime, minDateTime: DateTime?, callback: (dateTime: DateTime) -> Unit) {
        // The picker's month is zero-based while Joda's is one-based, hence the +1 here and the -1
        // below. The chosen date comes back at midnight.
        val dialog = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            callback(DateTime(year, month + 1, dayOfMonth, 0, 0))
        }, dateTime.year, dateTime.monthOfYear - 1, dateTime.dayOfMonth)
        if (null != minDateTime) {
            dialog.datePicker.minDate = minDateTime.millis
        }
        dialog.show()
    }

    private fun validateInputs(): Boolean {
        // Clearing first stops errors from an earlier attempt from surviving a corrected input.
        errors.clear()
        
        when {
            titleEditText.text.isNullOrBlank() -> {
                errors.add("title", "不能为空字符", "标题不能为空")
            }
        }
        when {
            contentEditText.text.isNullOrBlank() -> {
                errors.add("content", "不能为空字符", "内容不能为空")
            }
        }

        // True only when neither check added an error.
        return !errors.isNotEmpty()
    }

    private fun submit() {
        val title = titleEditText.text.toString()
        val content = contentEditText.text.toString()

        // The button was disabled by the click handler, so every early return must re-enable it.
        if (!validateInputs()) {
            showErrors()
            actionButton.isEnabled = true
            return
        }

        showProgress("正在创建公告")
        val request = ClazzNoticeCreateRequest()
        request.useClazzNoticesEndpoint()
        request.setClazz(clazz)
        request.setContent(content)
        request.setTitle(title)
        request.setExpiredAt(deadlineTime)
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { actionButton.isEnabled = true; dismissCurrentDialog() }
                .subscribe(
                        Consumer { notice -> finishWithNotice(notice) },
                        Consumer { error -> when (error) {
                            is ClientRequestInvalidException -> {
                                // Server-side errors replace the local ones so showErrors can
                                // render them per field the same way.
                                errors = error.errors
                                showErrors()
                            }
                        } }
                )
    }

    fun showErrors() {
        errorMessageView.visibility = View.VISIBLE

        val layouts = hashMapOf<String, TextInputLayout>(
                "title" to titleLayout,
                "content" to contentLayout
        )
        // Only messages for title and content are gathered, since those are the fields with a
        // layout to show them.
        errorMessageView.showMessages(errors.fullMessage(layouts.keys.toList()))

        layouts.forEach { key, layout ->
            layout.error = null

            if (errors.hasError(key)) {
                // When a field has several errors, only its first message is shown. Fields without
                // errors keep the null set just above, so old messages disappear.
                layout.error = errors.errors[key]?.first().toString()
                layout.clearFocus()
            }
        }
    }

    private fun finishWithNotice(notice: ExpiringNotice) {
        val intent = Intent()
        intent.putExtra("notice", notice)
        // The caller receives the new notice under "notice" together with
        // ClazzActivity.refreshResultCode.
        setResult(ClazzActivity.refreshResultCode, intent)
        finish()
    }
}
