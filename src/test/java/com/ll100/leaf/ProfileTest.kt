/*
 * Walks a student's profile screens, reached from the me tab, under Robolectric, and checks each
 * change both on screen and in the backend's account data, which account reads back. Started
 * screens are launched by hand: open taps a view, waits for the intent the app starts and launches
 * that activity, and profile goes from the main screen through the me tab to the profile. Each
 * test signs in first against a backend started before and stopped after it; screens and dialogs
 * are laid out at the configured 360 by 640 dp xhdpi size before their texts are read or saved as
 * pictures. Texted codes are read from the backend's smsSent map, so a test can type exactly the
 * code that was sent.
 */
package com.ll100.leaf

import android.app.Activity
import android.Manifest
import android.content.ComponentName
import com.yanzhenjie.permission.bridge.BridgeActivity
import com.yanzhenjie.permission.bridge.BridgeService
import org.robolectric.Robolectric
import androidx.core.content.FileProvider
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.ll100.leaf.base.AppComponents
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.account.AccountSelectGradeActivity
import com.ll100.leaf.ui.common.account.SelectCityActivity
import com.ll100.leaf.ui.common.account.SelectProvinceActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.account.UserNameActivity
import com.ll100.leaf.ui.common.account.UserPasswordActivity
import com.ll100.leaf.ui.common.account.WechatAuthenticationActivity
import com.ll100.leaf.ui.common.account.WechatBindDialog
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_taught.StudentStudyFragment
import com.zhihu.matisse.ui.MatisseActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.account.BindPhoneActivity
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.UnbindPhoneActivity
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import android.os.Looper

/** The profile screens of the me tab: phone, avatar and gender, nickname, password, grade, region, WeChat. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileTest {
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /**
     * The account object of the backend's user record for userId, read after each action to see
     * what was stored.
     */
    private fun account(userId: Long) = backend.user(userId).getAsJsonObject("account")

    /** the me tab of a signed-in main screen: taps its tab item */
    private fun meTab(main: Activity): View {
        main.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(R.id.student_me).performClick()
        AppHarness.settle()
        // Only the student me item is tapped, so this helper serves student accounts; the
        // container is found by its class.
        return (main as FragmentActivity).supportFragmentManager.fragments.first { it is MainContainerFragment }.requireView()
    }

    /** taps the view [id] of [from] and starts the activity the app starts for it */
    private fun <T : Activity> open(from: Activity, root: View, id: Int): T {
        root.findViewById<View>(id).performClick()
        var next: Intent? = null
        // The wait covers a tap that starts the activity only after queued or background work;
        // next!! throws if nothing is started in time.
        AppHarness.idleUntil { next = AppHarness.nextStarted(from); next != null }
        return AppHarness.start<T>(next!!).get().also { AppHarness.settle() }
    }

    /**
     * Each call taps edit and launches a new ProfileActivity, so the returned screen shows the
     * data as loaded at that moment.
     */
    private fun profile(main: Activity): ProfileActivity = open(main, meTab(main), R.id.student_container_edit)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** the code is texted to [phone] before [screen] has its token: the countdown starts once it has */
    private fun texted(screen: Activity, phone: String) = AppHarness.idleUntil {
        // Both conditions must hold: the backend has a code for the number, and the send button's
        // text has turned to its resend form; the result of idleUntil is returned for the caller
        // to assert.
        backend.smsSent[phone] != null && screen.findViewById<TextView>(R.id.user_change_phone_sms_button).text.startsWith("重新发送")
    }

    /**
     * Null while the layout shows no error.
     */
    private fun inputError(activity: Activity, id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun bindPhonePromptSendsACodeAndOnlyTheTextedCodeBindsTheNumber() {
        val main = AppHarness.signIn("student3", "secret1201")
        // Advances the main looper's clock by one second so that delayed work runs and the bind
        // prompt is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("绑定手机号", "您的账户还没有绑定手机号。绑定后可以用手机号登录, 忘记密码时也能通过短信验证码找回。", "手机号", "绑定", "暂不绑定"),
            AppHarness.visibleTexts(prompt.window!!.decorView))
        windowPng(prompt, "bind-phone-prompt.png")
        // The prompt's submit button carries this id.
        val submit = prompt.findViewById<View>(R.id.notice_dialog_dismiss_button)
        submit.performClick()
        // Submitting with no number shows the required error and keeps the prompt open.
        assertEquals("手机号不能为空", prompt.findViewById<TextInputLayout>(R.id.phone_layout).error)
        // The prompt's number field uses the id user_change_password_current_et.
        prompt.findViewById<TextView>(R.id.user_change_password_current_et).text = "13900001201"
        submit.performClick()
        // A number closes the prompt, and the bind screen it started is launched next.
        assertFalse(prompt.isShowing)

        val bind = AppHarness.start<BindPhoneActivity>(AppHarness.nextStarted(main)!!).get()
        assertTrue(texted(bind, "13900001201"))
        val code = backend.smsSent["13900001201"]!!
        // The typed code is sure to differ from the sent one: 222222 if the sent code is 111111,
        // otherwise 111111.
        bind.findViewById<TextView>(R.id.user_change_phone_sms_edittext).text = if (code == "111111") "222222" else "111111"
        bind.findViewById<View>(R.id.user_change_phone_submit_button).performClick()
        AppHarness.idleUntil { inputError(bind, R.id.sms_input_layout) != null }
        assertEquals("验证码错误", inputError(bind, R.id.sms_input_layout))
        // The refused code leaves the account without a phone.
        assertNull(account(1201).get("phone"))

        bind.findViewById<TextView>(R.id.user_change_phone_sms_edittext).text = code
        bind.findViewById<View>(R.id.user_change_phone_submit_button).performClick()
        AppHarness.idleUntil { bind.isFinishing }
        assertEquals("13900001201", account(1201).get("phone").asString)
        // A newly opened profile shows the bound number.
        assertEquals("13900001201", text(profile(main), R.id.student_item_phone_tv))
    }

    @Test
    fun bindPhonePromptIsIgnoredByItsWordAndOpensNothing() {
        val main = AppHarness.signIn("student3", "secret1201")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        // Dismissing by its text closes the prompt and starts no activity.
        AppHarness.clickText(prompt.window!!.decorView, "暂不绑定")
        assertFalse(prompt.isShowing)
        assertNull(AppHarness.nextStarted(main))
    }

    @Test
    fun unbindPhoneWithTheCodeTextedToTheBoundNumberLeavesTheAccountWithoutPhone() {
        val main = AppHarness.signIn("student2", "secret2")
        val profile = profile(main)
        assertEquals("13800000002", text(profile, R.id.student_item_phone_tv))
        val bind = open<BindPhoneActivity>(profile, profile.window.decorView, R.id.student_item_phone)
        // The bind screen masks the middle digits of the bound number.
        assertEquals("您已绑定号码: 138****0002", text(bind, R.id.user_change_phone_current_textview))
        // For a bound number, the toolbar menu leads to the unbind screen.
        val unbind = open<UnbindPhoneActivity>(bind, bind.window.decorView, R.id.toolbar_menu)
        assertEquals("138****0002 (已绑定)", text(unbind, R.id.user_change_phone_current_textview))
        unbind.findViewById<View>(R.id.user_change_phone_submit_button).performClick()
        // Submitting with no code shows the required error.
        assertEquals("不能为空", inputError(unbind, R.id.sms_input_layout))

        // The send button texts a code to the bound number; texted waits until it is sent and the
        // countdown shows.
        unbind.findViewById<View>(R.id.user_change_phone_sms_button).performClick()
        assertTrue(texted(unbind, "13800000002"))
        unbind.findViewById<TextView>(R.id.user_change_phone_sms_edittext).text = backend.smsSent["13800000002"]
        unbind.findViewById<View>(R.id.user_change_phone_submit_button).performClick()
        AppHarness.idleUntil { unbind.isFinishing }
        assertNull(account(2).get("phone"))
        // The profile then shows an empty phone text.
        assertEquals("", text(profile(main), R.id.student_item_phone_tv))
    }

    @Test
    fun genderIsChosenFromTheListAndThePickedAvatarGoesToTheUpload() {
        val main = AppHarness.signIn("student1", "secret1")
        val profile = profile(main)
        profile.findViewById<View>(R.id.student_item_gender).performClick()
        // Item 0 of the gender list is the choice shown on the profile and stored as female.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        AppHarness.idleUntil { text(profile, R.id.student_item_gender_tv) == "女" }
        assertEquals("female", account(1).get("gender").asString)
        // the device's MIME table knows PNG pictures
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // not granted yet: AndPermission binds its bridge service (the test hands over its binder, as Android's binding
        // would), whose activity asks; the user denies
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BridgeService::class.java),
            Robolectric.setupService(BridgeService::class.java).onBind(Intent()))
        profile.findViewById<View>(R.id.student_item_avatar).performClick()
        var ask: Intent? = null
        assertTrue(AppHarness.idleUntil { ask = AppHarness.nextStarted(profile); ask != null })
        val bridge = AppHarness.start<BridgeActivity>(ask!!).get()
        // The permission request the bridge activity made, with its request code and permission
        // names.
        val asked = shadowOf(bridge).lastRequestedPermission
        // Every requested permission is answered -1, the value of
        // PackageManager.PERMISSION_DENIED, which is how the user's denial reaches the bridge.
        bridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        // The denial ends in an alert about the camera permission; the result of the wait is
        // asserted.
        assertTrue(AppHarness.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.message?.toString() == "该操作需要授权相机后才可以使用!" })
        // Granting at the application level lets the next check find the permissions and skip
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // the bridge's own ask (Android's REQUEST_PERMISSIONS, no screen of the app) is dropped, so the wait below sees
        // only what the next tap starts, which AndPermission does from a background check
        while (AppHarness.nextStarted(bridge) != null) Unit
        // A second tap, now with the permissions granted, should start the picture picker.
        profile.findViewById<View>(R.id.student_item_avatar).performClick()
        var picker: Intent? = null
        val opened = AppHarness.idleUntil { picker = AppHarness.nextStarted(profile); picker != null }
        // On failure, the last alert's message is reported to show what stopped the picker.
        assertTrue("no picker; the last alert: " + ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message }, opened)
        assertEquals(MatisseActivity::class.java.name, picker!!.component?.className)
        // the user picks a picture in the picker, which hands its URI back
        val picture = File(profile.filesDir, "picked.png")
        val png = AppHarness.savePng(AppHarness.capture(profile), "profile.png").readBytes()
        picture.writeBytes(png)
        // The picker's result is handed to the profile by hand, with the selection extra holding
        // one FileProvider URI for the file.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("com.zhihu.matisse.extra_result_selection",
                arrayListOf(FileProvider.getUriForFile(profile, profile.getString(R.string.file_provider), picture))))
        // the picked picture is copied and uploaded as multipart (ProfileUpdateRequest); the backend keeps it, and the
        // profile loads the new avatar from it
        assertEquals("正在上传", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // A GET under /uploads/ means the profile is loading the stored avatar, so the upload has
        // finished.
        AppHarness.idleUntil { backend.requests.any { it.startsWith("GET /uploads/") } }
        val url = account(1).get("avatar_url").asString
        // The URL text after 18090 is the key of the stored upload, whose bytes must equal the
        // picked file's.
        assertTrue(png.contentEquals(backend.uploads[url.substringAfter("18090")]!!))
        // The copy made for the upload must be removed from recordingDir: no .png file may remain
        // there.
        assertTrue(AppHarness.idleUntil { (RuntimeEnvironment.getApplication() as AppComponents).repository.recordingDir.list()!!.none { it.endsWith(".png") } })
    }

    @Test
    fun nicknameIsRequiredAndTheNewOneShowsOnTheProfile() {
        val main = AppHarness.signIn("student1", "secret1")
        val profile = profile(main)
        assertEquals("张小明", text(profile, R.id.student_item_name_tv))
        val edit = open<UserNameActivity>(profile, profile.window.decorView, R.id.student_item_name)
        val name = edit.findViewById<TextView>(R.id.user_change_name_et)
        assertEquals("张小明", name.text.toString())
        // A name made only of spaces counts as empty and is refused.
        name.text = "  "
        edit.findViewById<View>(R.id.submit_button).performClick()
        assertEquals("不能为空", inputError(edit, R.id.text_input_layout))
        name.text = "小明同学"
        edit.findViewById<View>(R.id.submit_button).performClick()
        // Saving closes the editor; the new name is then in the account and on the profile.
        AppHarness.idleUntil { edit.isFinishing }
        assertEquals("小明同学", account(1).get("nickname").asString)
        assertEquals("小明同学", text(profile, R.id.student_item_name_tv))
    }

    @Test
    fun passwordChangeRefusesAWrongCurrentPasswordAndTheNewOneSignsIn() {
        val main = AppHarness.signIn("student1", "secret1")
        val profile = profile(main)
        val edit = open<UserPasswordActivity>(profile, profile.window.decorView, R.id.student_item_password)
        edit.findViewById<TextView>(R.id.user_change_password_current_et).text = "secret9"
        edit.findViewById<TextView>(R.id.user_change_password_et).text = "newpass1"
        edit.findViewById<TextView>(R.id.user_change_password_confirmation_et).text = "newpass1"
        edit.findViewById<View>(R.id.submit_button).performClick()
        // The wrong current password comes back as an error on the current password field, and the
        // stored password is unchanged.
        AppHarness.idleUntil { inputError(edit, R.id.current_password_layout) != null }
        assertEquals("不正确", inputError(edit, R.id.current_password_layout))
        assertEquals("secret1", backend.user(1).get("password").asString)

        edit.findViewById<TextView>(R.id.user_change_password_current_et).text = "secret1"
        edit.findViewById<View>(R.id.submit_button).performClick()
        AppHarness.idleUntil { edit.isFinishing }
        assertEquals("newpass1", backend.user(1).get("password").asString)

        // The new password is checked by signing out from the settings and signing in again: the
        // old one starts no screen, the new one starts the student main screen.
        val settings = open<SettingActivity>(main, meTab(main), R.id.student_container_setting)
        AppHarness.signOut(settings)
        assertEquals(null, AppHarness.submitSignIn("student1", "secret1").second)
        val (_, next) = AppHarness.submitSignIn("student1", "newpass1")
        assertEquals(StudentMainActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun gradeChosenOnTheProfileIsTheSelfStudyTabsGradeAfterwards() {
        val main = AppHarness.signIn("student4", "secret1202")
        val profile = profile(main)
        assertTrue(profile.findViewById<View>(R.id.location_layout).isShown)
        val grades = open<AccountSelectGradeActivity>(profile, profile.window.decorView, R.id.student_item_grade)
        val list = grades.findViewById<RecyclerView>(R.id.list)
        // Three grades are offered; row 1 is the second, stored with the code grade8.
        AppHarness.idleUntil { list.adapter?.itemCount == 3 }
        assertEquals(listOf("七年级", "八年级", "九年级"), rows(grades, list))
        list.getChildAt(1).performClick()
        AppHarness.idleUntil { grades.isFinishing }
        assertEquals("grade8", account(1202).getAsJsonObject("primary_grade").get("code").asString)
        assertEquals("八年级", text(profile, R.id.account_grade_tv))

        // A new launch, still signed in, opens the student main screen, whose study tab shows the
        // chosen grade in its toolbar menu.
        val relaunched = AppHarness.launch()
        assertTrue(relaunched is StudentMainActivity)
        val study = (relaunched as FragmentActivity).supportFragmentManager.fragments.first { it is StudentStudyFragment }
        assertEquals("八年级", study.requireView().findViewById<TextView>(R.id.toolbar_menu).text.toString())
    }

    @Test
    fun regionDialogOnTheMainScreenLeadsThroughProvinceAndCityToTheProfile() {
        val main = AppHarness.signIn("student4", "secret1202")
        // ProgressDialog is itself an AlertDialog, so it is excluded to find the region prompt
        // among the shown dialogs.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().first { it !is android.app.ProgressDialog }
        assertEquals("您尚未加入班级, 也未设置地区和年级, 设置后将为您推荐对应的教材。", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        AppHarness.idleUntil { next = AppHarness.nextStarted(main); next != null }
        val provinces = AppHarness.start<SelectProvinceActivity>(next!!).get()
        val list = provinces.findViewById<RecyclerView>(R.id.list)
        AppHarness.idleUntil { list.adapter?.itemCount == 2 }
        assertEquals(listOf("江苏省", "浙江省"), rows(provinces, list))
        list.getChildAt(0).performClick()
        // Tapping a province starts the city screen right away, so nextStarted is read without
        // waiting.
        val cities = AppHarness.start<SelectCityActivity>(AppHarness.nextStarted(provinces)!!).get()
        val cityList = cities.findViewById<RecyclerView>(R.id.list)
        AppHarness.idleUntil { cityList.adapter?.itemCount == 2 }
        assertEquals(listOf("南京市", "苏州市"), rows(cities, cityList))
        AppHarness.savePng(AppHarness.capture(cities), "select-city.png")
        // Row 1 is the second city, stored as city id 1212; the profile shows province and city
        // joined by a slash.
        cityList.getChildAt(1).performClick()
        AppHarness.idleUntil { cities.isFinishing }
        assertEquals(1212, account(1202).getAsJsonObject("primary_city").get("id").asInt)
        assertEquals("江苏省 / 苏州市", text(profile(main), R.id.account_city_tv))
    }

    @Test
    fun wechatBindDialogShowsTheQrCodeUntilParentsBindAndTheProfileListsThem() {
        (RuntimeEnvironment.getApplication() as AppComponents).repository.config.setProperty("WECHAT_BIND", "true")
        val main = AppHarness.signIn("student2", "secret2")
        AppHarness.idleUntil { ShadowDialog.getShownDialogs().any { it is WechatBindDialog } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<WechatBindDialog>().single()
        // The QR code image is fetched from the backend; the test waits until it is set on the
        // image view.
        AppHarness.idleUntil { dialog.findViewById<ImageView>(R.id.wechat_image)!!.drawable != null }
        assertTrue(backend.requests.contains("GET /wechat/qrcode.png"))
        windowPng(dialog, "wechat-bind-dialog.png")
        // The dialog's button checks for a binding: with none it shows an alert and the dialog
        // stays open.
        dialog.findViewById<View>(R.id.notice_dialog_dismiss_button)!!.performClick()
        assertTrue(AppHarness.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() == "尚未绑定微信, 绑定微信后重试" })
        assertTrue(dialog.isShowing)

        // both parents scan the QR code; WeChat tells the backend
        for ((id, name) in listOf(1203 to "李小红爸爸", 1204 to "李小红妈妈")) {
            // Bindings are added straight to the backend's state for user 2, the signed-in
            // student.
            backend.state.getAsJsonArray("wechat_authentications").add(JsonObject().apply {
                addProperty("id", id); addProperty("user_id", 2); addProperty("name", name); addProperty("created_at", "2026-12-01T08:00:00+08:00")
            })
        }
        // With bindings present, the same check closes the dialog.
        dialog.findViewById<View>(R.id.notice_dialog_dismiss_button)!!.performClick()
        AppHarness.idleUntil { !dialog.isShowing }
        val profile = profile(main)
        // The profile shows the binding count, 2 for the two added.
        AppHarness.idleUntil { text(profile, R.id.account_wechat_tv) == "2 个" }
        val bindings = open<WechatAuthenticationActivity>(profile, profile.window.decorView, R.id.student_item_wechat)
        // Each binding row shows the name and the date part of created_at.
        assertEquals(listOf("李小红爸爸", "2026-12-01", "李小红妈妈", "2026-12-01"), rows(bindings, bindings.findViewById(R.id.wechat_authentication_list)))
    }

    /** saves [dialog]'s window as it shows on the screen's width */
    private fun windowPng(dialog: android.app.Dialog, name: String) {
        val window = dialog.window!!.decorView
        // 720 px exactly by at most 1280 px is 360 by 640 dp at the xhdpi factor of 2; the window
        // is measured and laid out at that size, then drawn into an ARGB bitmap that is saved.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
        window.layout(0, 0, window.measuredWidth, window.measuredHeight)
        AppHarness.savePng(android.graphics.Bitmap.createBitmap(window.width, window.height, android.graphics.Bitmap.Config.ARGB_8888)
            .also { window.draw(android.graphics.Canvas(it)) }, name)
    }

    /** the texts the rows of [list] show, laid out as on the screen */
    private fun rows(activity: Activity, list: RecyclerView): List<String> {
        // Capturing lays the activity out, so the rows' texts are read as placed on screen.
        AppHarness.capture(activity)
        return AppHarness.visibleTexts(list)
    }
}
