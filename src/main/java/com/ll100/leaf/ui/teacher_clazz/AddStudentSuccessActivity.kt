/*
 * Confirmation screen shown after a student is created, displaying the name and authcode of the
 * student received in the "student" extra. Backing out hands that student to AddStudentActivity
 * along with its result code.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.StudentProfile
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_add_student_success)
public class AddStudentSuccessActivity : AuthenticatedActivity() {
  public lateinit var student: StudentProfile

  val nameTextView by bindView<TextView>(R.id.add_student_success_name)
  val passworkTextView by bindView<TextView>(R.id.add_student_success_pwd)
  val authcodeTextView by bindView<TextView>(R.id.add_student_success_authcode)

  protected override fun onSafeCreate(savedInstanceState: Bundle?) {
    setToolbarTitle("新建学生")
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    student = getIntent().getSerializableExtra("student") as StudentProfile

    nameTextView.setText(student.name)
    passworkTextView.setText(student.authcode)
    authcodeTextView.setText(student.authcode)
  }

  /**
   * setResult must come before super.onBackPressed, which finishes the activity;
   * AddStudentActivity then forwards this intent to its own caller.
   */
  override fun onBackPressed() {
    val intent = Intent()
    intent.putExtra("student", student)
    setResult(AddStudentActivity.resultCode, intent)
    super.onBackPressed()
  }

}
