/*
 * Edits one student's name within a class: the field is prefilled from the "student" extra,
 * checked locally, and sent as an update request for that student and "clazz". On success the
 * student object returned by the request is passed back under editRequestCode and the page closes.
 * validateName refills the shared errors object on every submit, and showErrors reads it to
 * display messages stored under the "names" key.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.UpdateClazzStudentRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.InputUtils

import io.reactivex.android.schedulers.AndroidSchedulers

import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_user_name)
class UpdateStudentNameActivity : AuthenticatedActivity() {
	lateinit var student: StudentProfile
	lateinit var clazz: Clazz

	val submitButton: MaterialButton by bindView(R.id.submit_button)
	val changeNameEditText: TextInputEditText by bindView(R.id.user_change_name_et)
	val inputLayout: TextInputLayout by bindView(R.id.text_input_layout)
	val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

	override fun onSafeCreate(savedInstanceState: Bundle?) {
		student = intent.getSerializableExtra("student") as StudentProfile
		clazz = intent.getSerializableExtra("clazz") as Clazz

		setToolbarTitle("修改姓名")
		setStatusBarColor(ContextCompat.getColor(this, R.color.white))
		// Tints the submit button's background with the primary color obtained from ColorUtils.
		submitButton.background.setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)

		changeNameEditText.setText(student.name)

		submitButton.setOnClickListener {
			submitName()
		}

		// Losing focus hides the keyboard, and gaining focus scrolls the field to the top of the
		// view.
		changeNameEditText.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
			if (!hasFocus) {
				hideKeyboard()
			} else {
				InputUtils.scrollToViewTop(view as TextInputEditText)
			}
		}
	}

	private fun submitName() {
		// Clears messages from an earlier attempt before the new validation runs.
		errorMessageView.visibility = View.GONE

		if (!validateName()) {
			showErrors()
			return
		}

		showProgress("正在修改")

		val request = UpdateClazzStudentRequest()
		request.setPath()
		request.setStudentAndClazz(student.id, clazz.id)
		// Only blank input is rejected locally, and the text is sent as typed.
		request.setStudentName(changeNameEditText.text.toString())

		request(request)
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe ({
			dismissCurrentDialog()
			val intent = Intent()
			// The request's response goes under "student", which
			// StudentDetailActivity.onActivityResult casts to StudentProfile.
			intent.putExtra("student", it)
			setResult(StudentListActivity.editRequestCode, intent)
			finish()
		}, {
			showError(it)
		})
	}

	/**
	 * Shared state between the two methods: validateName must run before showErrors so that the
	 * displayed messages belong to the current input.
	 */
	private val errors: ValidationErrors = ValidationErrors()

	private fun showErrors() {
		errorMessageView.visibility = View.VISIBLE
		errorMessageView.showMessages(errors.fullMessage(listOf("names")))

		if (errors.hasError("names")) {
			changeNameEditText.requestFocus()
			// Shows the first message stored under "names" inline on the input layout.
			inputLayout.error = errors.errors["names"]?.first().toString()
			inputLayout.editText!!.clearFocus()
			inputLayout.clearFocus()
		}
	}

	private fun validateName(): Boolean {
		errors.clear()

		val names = changeNameEditText.text

		// Null, empty or whitespace-only text, such as "   ", adds the "names" error.
		if (names.isNullOrBlank())
			errors.add("names", "不能为空", "姓名不能为空")

		// Returns true only when validation added no error.
		return !errors.isNotEmpty()
	}
}
