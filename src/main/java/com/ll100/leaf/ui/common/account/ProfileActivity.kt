/*
 * Shows and edits the signed-in account's profile. It fills the views from a User2, sends taps on
 * each row to that row's editing screen, and saves gender and avatar changes through
 * ProfileUpdateRequest. onSafeCreate does the first bind and wires the listeners. Later account
 * data arrives as User2 events on the EventBus, registered in onCreate and unregistered in
 * onDestroy, or as request results; each of these rebinds through bindAccount. An avatar change
 * runs as a chain: permission check, Matisse picker, onActivityResult copying the image to a temp
 * file, a size check, then the upload.
 */
package com.ll100.leaf.ui.common.account

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ProfileUpdateRequest
import com.ll100.leaf.client.WechatAuthenticationsRequest
import com.ll100.leaf.model.Resource
import com.ll100.leaf.model.User2
import com.ll100.leaf.utils.EventBusUtils
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GlideImageLoader
import com.makeramen.roundedimageview.RoundedImageView
import com.yanzhenjie.permission.AndPermission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.ui.MatisseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import java.io.File

@ContentLayout(R.layout.activity_student_edit)
class ProfileActivity : AuthenticatedActivity() {

    val nameLayout: RelativeLayout by bindView(R.id.student_item_name)
    val passwordLayout: RelativeLayout by bindView(R.id.student_item_password)
    val phoneLayout: RelativeLayout by bindView(R.id.student_item_phone)

    val nameTextView: TextView by bindView(R.id.student_item_name_tv)
    val phoneTextView: TextView by bindView(R.id.student_item_phone_tv)

    val genderLayout: RelativeLayout by bindView(R.id.student_item_gender)
    val genderTextView: TextView by bindView(R.id.student_item_gender_tv)

    val cityLayout: RelativeLayout by bindView(R.id.student_item_city)
    val cityTextView: TextView by bindView(R.id.account_city_tv)

    val gradeTextView: TextView by bindView(R.id.account_grade_tv)
    val gradeLayout: RelativeLayout by bindView(R.id.student_item_grade)
    val locationLayout: LinearLayout by bindView(R.id.location_layout)

    val wechatTextView: TextView by bindView(R.id.account_wechat_tv)
    val wechatLayout: RelativeLayout by bindView(R.id.student_item_wechat)

    val wechatListLayout: LinearLayout by bindView(R.id.wechat_layout)

    val avatarImageView: RoundedImageView by bindView(R.id.student_container_info_avatar)
    val avatarSection: RelativeLayout by bindView(R.id.student_item_avatar)

    companion object {
        // Ties the picker launch in openAvatarPicker to onActivityResult; a result is handled as
        // an avatar only when it carries this code.
        private val avatarRequestCode = 104
    }

    /**
     * Refreshes the profile views from the given account and reloads its avatar. City and grade
     * are written only when present, so a null leaves whatever text those views already held from
     * an earlier bind.
     */
    private fun bindAccount(account: User2) {
        nameTextView.setText(account.displayName)
        phoneTextView.setText(account.phone)
        genderTextView.setText(account.genderText)

        account.primaryCity?.let {
            // Formats as province then city, e.g. provinceName "A" and name "B" give "A / B".
            cityTextView.setText(it.provinceName + " / " + it.name)
        }

        account.primaryGrade?.let {
            gradeTextView.text = it.name
        }

        loadAvatar(account)
    }

    /**
     * Holds the last list the server returned. The click listener reads this field when tapped, so
     * it passes the current list as an intent extra.
     */
    var wechatAuthentications = arrayListOf<Resource>()

    /**
     * Teachers get the section hidden and no request is sent. For everyone else the section is
     * shown. The row gets its count text and click listener only after a successful load; on
     * failure the error is shown and the row has no listener.
     */
    private fun loadWechatAuthentications(account: User2) {
        if (account.isTeacher) {
            wechatListLayout.visibility = View.GONE
            return
        }

        wechatListLayout.visibility = View.VISIBLE
        val request = WechatAuthenticationsRequest()
        request.usePath()
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    wechatLayout.isClickable = true
                    // Shows the list size with a unit, e.g. three entries give "3 个".
                    wechatTextView.text = "${it.size} 个"
                    wechatAuthentications = it
                    wechatLayout.setOnClickListener {
                        val intent = intentFor<WechatAuthenticationActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                        intent.putExtra("wechatAuthentications", wechatAuthentications)
                        startActivity(intent)
                    }
                }, {
                    showError(it)
                })
    }

    /**
     * The builder chain sets up the picker: images only, at most one item, camera capture through
     * the FileProvider authority from a string resource, and Glide for thumbnails. The explicit
     * intent then starts MatisseActivity, so the result returns to onActivityResult under
     * avatarRequestCode.
     */
    private fun openAvatarPicker() {
        var matisse = Matisse.from(this).choose(MimeType.ofImage(), true)
        matisse = matisse.showSingleMediaType(true)
        matisse = matisse.countable(true)
        matisse = matisse.capture(true)
        matisse = matisse.captureStrategy(CaptureStrategy(true, getString(R.string.file_provider)))
        matisse = matisse.maxSelectable(1)
        matisse = matisse.thumbnailScale(0.85f)
        matisse = matisse.theme(R.style.Attachment)
        matisse.imageEngine(GlideImageLoader())
        startActivityForResult(Intent(this, MatisseActivity::class.java), avatarRequestCode)
    }

    /**
     * Does nothing when the account has no avatar URL. Otherwise the Glide load runs on the main
     * thread whichever thread calls this.
     */
    private fun loadAvatar(account: User2) {
        account.avatarUrl?.let {
            runOnUiThread {
                Glide.with(this).load(it).apply(RequestOptions().fitCenter()).into(avatarImageView)
            }
        }
    }

    /**
     * The progress dialog is closed in doAfterTerminate, so it closes on both success and error.
     * On success the session's stored account is replaced before the views are rebound.
     */
    private fun updateGender(gender: String) {
        showProgress("正在保存")
        val request = ProfileUpdateRequest()
        request.setPath()
        request.setGender(gender)
        request(request).doAfterTerminate{
            dismissCurrentDialog()
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    session.updateAccount(it)
                    bindAccount(it)
                }, {
                    showError(it)
                })
    }

    /**
     * The temp file made in onActivityResult is deleted after the request ends, whether it
     * succeeds or fails. The dialog is closed separately in each branch.
     */
    private fun uploadAvatar(file: File) {
        showProgress("正在上传")
        val request = ProfileUpdateRequest()
        request.setPath()
        request.setAvatar(file)
        request(request).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate{
            FileUtils.deleteFile(file)
        }.subscribe({
            dismissCurrentDialog()
            bindAccount(it)
        }, {
            dismissCurrentDialog()
            showError(it)
        })
    }

    /**
     * Builds the screen from the current account, then wires each row to its editor or action.
     */
    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setupToolbar()
        setToolbarTitle("个人信息")

        val account = getCurrentAccount()

        bindAccount(account)

        nameLayout.setOnClickListener {
            startActivity(intentFor<UserNameActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        passwordLayout.setOnClickListener {
            startActivity(intentFor<UserPasswordActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        phoneLayout.setOnClickListener {
            startActivity(intentFor<BindPhoneActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        // Assumes studentExtra is non-null for every student; a null there would throw. The
        // location rows are shown only to students with no primary class.
        if (account.isStudent && account.studentExtra!!.primaryClazz == null) {
            locationLayout.visibility = View.VISIBLE
        }

        cityLayout.setOnClickListener {
            startActivity(intentFor<SelectProvinceActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        gradeLayout.setOnClickListener {
            startActivity(intentFor<AccountSelectGradeActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        // Order sets the dialog indexes: female is 0 and male is 1. Tapping "男" gives which = 1,
        // which maps back to the code "male".
        val selectItems = arrayListOf<Pair<String, String>>()
        selectItems.add(Pair("female", "女"))
        selectItems.add(Pair("male", "男"))
        genderLayout.setOnClickListener {
            AlertDialog.Builder(this).setTitle("请选择性别").setItems(selectItems.map { it.second }.toTypedArray(), { dialog, which ->
                updateGender(selectItems[which].first)
            }).show()
        }

        loadWechatAuthentications(account)

        // The picker opens only after camera and storage permissions are granted; a denial shows
        // an alert instead.
        avatarSection.setOnClickListener {
            AndPermission.with(this)
                    .runtime()
                    .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .onGranted({
                        openAvatarPicker()
                    })
                    .onDenied({
                        showAlertDialog("该操作需要授权相机后才可以使用!")
                    })
                    .start()
        }
    }

    /**
     * Ignores cancelled results and other request codes. Only the first returned URI is used, and
     * an empty result does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == avatarRequestCode) {
            val uris = Matisse.obtainResult(data)
            if (uris.isEmpty()) {
                return
            }
            val avatarUri = uris.first()

            // Copies the picked image into a temp file under the account's recording directory, so
            // the upload has a File to send.
            val file = FileUtils.saveUriToTempFile(this, avatarUri, accountState.recordingDir)

            val MIB = 1024 * 1024

            // The limit is 10 × 1048576 = 10485760 bytes. A file of exactly that length is
            // uploaded; one byte more shows the alert and skips the upload.
            if (file.length() > MIB * 10) {
                showAlertDialog("请上传小于 10MiB 的文件")
                return
            }
            uploadAvatar(file)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusUtils.registerIfNeeded(this)
    }

    override fun onDestroy() {
        // Unregisters before the superclass teardown so no further events reach this screen once
        // it is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Rebinds the views with any User2 posted to the bus while this screen is registered.
     */
    @Subscribe fun onEventMainThread(account: User2) {
        bindAccount(account)
    }

}
