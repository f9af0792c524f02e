/*
 * Screen where a teacher types a student name and creates that student in the class passed in as
 * the "clazz" extra. Submit validates the name locally, then sends a create request. On success it
 * opens AddStudentSuccessActivity. Validation errors from either source go into the shared errors
 * object and are displayed by showErrors. When the success screen returns resultCode, this screen
 * forwards that result and closes.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClazzStudentCreateRequest
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import lib.common.layout.ContentLayout
import org.jetbrains.anko.internals.AnkoInternals
import kotterknife.bindView

@ContentLayout(R.layout.activity_add_student)
public class AddStudentActivity : AuthenticatedActivity() {

  companion object {
    /**
     * Result code shared with AddStudentSuccessActivity, which sets it on back press; receiving it
     * here triggers forwarding to this screen's caller.
     */
    private val RESULT_CODE: Int = 101

    public val resultCode: Int
      get() {
        return RESULT_CODE
      }
  }

  public lateinit var clazz: Clazz
  /**
   * Holds messages keyed by field; replaced wholesale by the server's errors on an invalid-request
   * failure.
   */
  public var errors: ValidationErrors = ValidationErrors()
  val submitButton by bindView<MaterialButton>(R.id.submit_button)
  val nameEditText by bindView<TextInputEditText>(R.id.user_change_name_et)
  val inputLayout by bindView<TextInputLayout>(R.id.text_input_layout)

  val errorMessageView by bindView<ErrorMessageView>(R.id.error_message_view)

  protected override fun onSafeCreate(savedInstanceState: Bundle?) {
    this.setToolbarTitle("新建学生")
    this.setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    clazz = this@AddStudentActivity.getIntent().getSerializableExtra("clazz") as Clazz
    submitButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        submit()
      }
    }
    )

  }

  private fun validateName(): Boolean {
    // Cleared first so messages from an earlier attempt, local or server, don't linger.
    errors.clear()
    var editable = nameEditText.getText()

    // Whitespace-only input, such as three spaces, counts as blank and fails.
    if (editable == null || editable.isBlank()) {
      errors.add("student_name", "不能为空", "姓名不能为空")
    }

    return !errors.isNotEmpty()
  }

  private fun submit() {
    errorMessageView.setVisibility(View.GONE)
    if (!validateName()) {
      showErrors()
      return
    }

    val nameText = nameEditText.getText()
    this@AddStudentActivity.showProgress("提交中, 请稍后")
    // Disabled until the request ends so repeated taps can't send duplicate create requests.
    submitButton.setEnabled(false)
    val clazzStudentCreateRequest: ClazzStudentCreateRequest = ClazzStudentCreateRequest()
    clazzStudentCreateRequest.setPath()
    clazzStudentCreateRequest.setClazzId(clazz.id)
    clazzStudentCreateRequest.setStudentName(nameText.toString())
    // doAfterTerminate runs after both success and error, so in either case the dialog closes and
    // the button is enabled again.
    this@AddStudentActivity.request(clazzStudentCreateRequest).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(object : Action {
      public override fun run() {
        this@AddStudentActivity.dismissCurrentDialog()
        submitButton.setEnabled(true)
      }
    }
    ).subscribe(
        object : Consumer<StudentProfile> {
          public override fun accept(student: StudentProfile?) {
            // Request code 0 is not checked in onActivityResult; only the returned result code
            // matters.
            this@AddStudentActivity.startActivityForResult(AnkoInternals.createIntent(this@AddStudentActivity, AddStudentSuccessActivity::class.java, arrayOf(Pair("student", student))), 0)
          }
        }
        , object : Consumer<Throwable> {
      public override fun accept(error: Throwable?) {
      // Failures of any other type set no errors, and this handler shows nothing for them.
      if (error is ClientRequestInvalidException) {
        this@AddStudentActivity.errors = error.errors
        showErrors()
      }
      }
    }
    )
  }

  private fun showErrors() {
    errorMessageView.setVisibility(View.VISIBLE)
    // Shows the messages for "student_name", the server's key; the local check adds its error
    // under the same key.
    errorMessageView.showMessages(this@AddStudentActivity.errors.fullMessage(listOf("student_name")))
    // Besides the summary view, the field gets the first message for that key as its inline error.
    if (this@AddStudentActivity.errors.hasError("student_name")) {
      nameEditText.requestFocus()
      inputLayout.error = this@AddStudentActivity.errors.errors["student_name"]?.first().toString()
      inputLayout.editText!!.clearFocus()
      inputLayout.clearFocus()
    }
  }


  protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Other result codes leave this screen open; data carries the "student" extra set by the
    // success screen.
    if (resultCode == RESULT_CODE) {
      setResult(RESULT_CODE, data)
      finish()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }
}
