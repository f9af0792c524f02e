/*
 * Shows one class member's details from the "studentShip" and "clazz" intent extras and, for
 * non-student accounts, offers three actions: reset the password, open name editing, or remove the
 * student from the class. onSafeCreate fills the views first and then calls bindActions, which
 * wires the actions according to the current account's role. Removal and reset each send a request
 * and handle the reply on the main thread. A name edit comes back through onActivityResult and
 * replaces the held student. onBackPressed returns that student under editRequestCode, while a
 * successful removal returns the studentship under deleteRequestCode.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.StudentResetPasswordRequest
import com.ll100.leaf.client.StudentshipDeleteRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.utils.DateFormatUtils
import com.makeramen.roundedimageview.RoundedImageView

import io.reactivex.android.schedulers.AndroidSchedulers

import kotterknife.bindView

import lib.common.layout.ContentLayout
import org.jetbrains.anko.startActivityForResult

@ContentLayout(R.layout.activity_student_detail_teacher)
class StudentDetailActivity : AuthenticatedActivity() {
	/**
	 * Starts as studentShip.student and is swapped for the edited copy in onActivityResult;
	 * onBackPressed hands whichever copy is current back to the caller.
	 */
	lateinit var student: StudentProfile
	lateinit var studentShip: ClazzStudent
	lateinit var clazz: Clazz

	val avatarImageView: RoundedImageView by bindView(R.id.student_detail_round_image)
	val userCodeTextView: TextView by bindView(R.id.student_detail_user_name)
	val nameTextView: TextView by bindView(R.id.student_detail_name)
	val birthdayTextView: TextView by bindView(R.id.student_detail_birthday)
	val sexTextView: TextView by bindView(R.id.student_detail_sex)
	val joinAtTextView: TextView by bindView(R.id.student_detail_join_at)
	val resetPwdSection: RelativeLayout by bindView(R.id.student_item_name)
	val editUserNameButton: RelativeLayout by bindView(R.id.student_item_avatar)
	val vipIconImageView: ImageView by bindView(R.id.student_container_vip_icon)
	val updateNameTextView: TextView by bindView(R.id.update_name_tv)
	val expiredTextView: TextView by bindView(R.id.student_expired_at)
	val expiredSection: RelativeLayout by bindView(R.id.expired_on_section)

	override fun onSafeCreate(savedInstanceState: Bundle?) {
		setToolbarTitle("学生详情")
		setStatusBarColor(ContextCompat.getColor(this, R.color.white))


		// Both extras must be present with these types, otherwise the cast throws while the page
		// is being created.
		studentShip = intent.getSerializableExtra("studentShip") as ClazzStudent
		clazz = intent.getSerializableExtra("clazz") as Clazz
		student = studentShip.student

		// Avatar is only loaded while the page is still alive
		if (student.avatarUrl != null && !isFinishingOrDestroyed()) {
			runOnUiThread {
				Glide.with(this)
					.load(student.avatarUrl)
					.apply(RequestOptions().fitCenter())
					.into(avatarImageView)
			}
		}

		userCodeTextView.text = student.usercode
		nameTextView.text = student.name

		// A null birthday shows the "未设置" placeholder instead of a formatted date.
		val birthDay = if (student.birthday != null) DateFormatUtils.formatDate(student.birthday!!, DateFormatUtils.chineseDatePattern)
			else "未设置"
		birthdayTextView.text = birthDay
		sexTextView.text = student.genderText

		// Active members get the warning tint on the VIP icon
		if (!student.memberExpired) {
			vipIconImageView.setColorFilter(ContextCompat.getColor(this@StudentDetailActivity, R.color.color_warning), PorterDuff.Mode.SRC_IN)
		} else {
			vipIconImageView.setColorFilter(ContextCompat.getColor(this@StudentDetailActivity, R.color.border_primary_color), PorterDuff.Mode.SRC_IN)
		}

		joinAtTextView.text = DateFormatUtils.formatDate(studentShip.joinedAt, DateFormatUtils.chineseDatePattern)

		// With no expiry date the whole expiry row is hidden rather than shown empty.
		val memberExpiredOn = studentShip.student.memberExpiredOn
		if (memberExpiredOn != null) {
			expiredTextView.text = DateFormatUtils.formatDate(memberExpiredOn, DateFormatUtils.chineseDatePattern)
		} else {
			expiredSection.visibility = View.GONE
		}

		bindActions()
	}

	private fun bindActions() {
		// Student accounts get a read-only page: the reset row and edit hint are hidden, and no
		// reset listener, name-edit listener or remove menu action is installed.
		if (getCurrentAccount().isStudent) {
			resetPwdSection.visibility = View.GONE
			updateNameTextView.visibility = View.GONE
		} else {
			resetPwdSection.visibility = View.VISIBLE
			resetPwdSection.setOnClickListener {
				AlertDialog.Builder(this).apply {
					setMessage("确认重置该学生密码?")
					setPositiveButton("是") { _: DialogInterface?, _: Int ->
						resetPassword()
					}
					setNegativeButton("取消") { _: DialogInterface?, _: Int -> }
					show()
				}
			}

			updateNameTextView.visibility = View.VISIBLE
			editUserNameButton.setOnClickListener {
				// Passes request code 0, but onActivityResult tells results apart only by result
				// code, so the request code plays no part.
				startActivityForResult<UpdateStudentNameActivity>(0, "student" to student, "clazz" to clazz)
			}

			setMenuAction("移除学生") {
				AlertDialog.Builder(this).apply {
					setMessage("确认移除该学生?")
					setPositiveButton("是") { _: DialogInterface?, _: Int ->
						removeStudent()
					}
					setNegativeButton("取消") { _: DialogInterface?, _: Int -> }
					show()
				}
			}
		}
	}

	private fun removeStudent() {
		showProgress("正在将该学生从班级移除")

		val request = StudentshipDeleteRequest()
		request.setPath()
		request.setClazzId(clazz.id)
		request.setStudentshipId(studentShip.id)

		// The progress dialog is dismissed once the delete request ends, whether it succeeded or
		// failed.
		request(request).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
			dismissCurrentDialog()
		}.subscribe({
			val intent = Intent()
			intent.putExtra("studentship", studentShip)
			// Hands the removed studentship back under deleteRequestCode so the calling list can
			// tell a removal from an edit.
			setResult(StudentListActivity.deleteRequestCode, intent)
			finish()
		}, {
			showError(it)
		})
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Reacts only to editRequestCode, which UpdateStudentNameActivity sets on success; data
		// and its "student" extra must then be present, or the !! throws.
		if (resultCode == StudentListActivity.editRequestCode) {
			student = data!!.extras!!["student"] as StudentProfile
			nameTextView.text = student.name
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

	private fun resetPassword() {
		showProgress("修改中")

		val request = StudentResetPasswordRequest()
		request.setResetPasswordPath()
		request.setClazzId(clazz.id)
		request.setStudentId(student.id)

		// Unlike removal, only the success path dismisses the progress dialog here, before showing
		// the request's result in ResetPasswordDialog.
		request(request).observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				dismissCurrentDialog()
				ResetPasswordDialog(this, student, it).show()
			}, {
				showError(it)
			})
	}

	/**
	 * The current student is always returned under editRequestCode, even when no edit was made, so
	 * the caller always receives the latest name.
	 */
	override fun onBackPressed() {
		val intent = Intent()
		intent.putExtra("student", student)
		setResult(StudentListActivity.editRequestCode, intent)
		super.onBackPressed()
	}
}
