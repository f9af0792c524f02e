/*
 * Covers the ways past the sign-in screen other than the plain form, under Robolectric with native
 * graphics on a fixed phone-sized screen, so captures can be saved as PNGs. Each test opens the
 * sign-in screen the way a fresh install does, through the launcher. It then follows each started
 * intent into the next screen with follow and hands results back with returnResult. The scan test
 * feeds a generated NV21 camera frame holding a QR code to the scanner. The reset test walks the
 * SMS and captcha exchange using StubBackend's recorded texts and captchas, and the privacy test
 * pauses and resumes the sign-in screen so that it checks the policy revision again.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ll100.bang_math.R
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.ForgetPasswordActivity
import com.ll100.leaf.ui.common.account.ResetPasswordActivity
import com.ll100.leaf.ui.common.account.ScanToLoginActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.account.SessionAuthcodeActivity
import com.ll100.leaf.ui.common.other.DebugActivity
import com.ll100.leaf.ui.others.PageActivity
import com.ll100.leaf.ui.others.PrivacyDialog
import com.ll100.stub.StubBackend
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraWrapper
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

/** The other ways onto the sign-in screen and past it: authorization code, debug scan, password reset, privacy policy. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignInWaysTest {
    /**
     * Assigned anew before each test and stopped after it, so the request log and state belong to
     * one test only.
     */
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
     * A getter that is evaluated on every read, so it always casts the application of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * Null before any sign-in has stored an account; the nullable cast lets the tests assert that.
     */
    private fun storedAccount() = app.localStore.accountStore.get() as User2?

    /** The sign-in screen of a fresh install, with its controller (the tests pause and resume it as Android does). */
    private fun sessionScreen(): ActivityController<SessionActivity> {
        // Starts whatever activity the launch intent names, then lets it route; on a fresh install
        // the next screen it starts is the sign-in screen.
        val launcher = AppHarness.start<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get()
        AppHarness.settle()
        // Returns the controller rather than the activity, so the privacy test can pause and
        // resume the screen.
        return AppHarness.start<SessionActivity>(AppHarness.nextStarted(launcher)!!).also { AppHarness.settle() }
    }

    /**
     * Waits until from has started an intent, starts its target as T and settles it; the intent is
     * returned too, because returnResult needs it later to hand a result back to from.
     */
    private fun <T : Activity> follow(from: Activity): Pair<Intent, T> {
        var next: Intent? = null
        assertTrue(AppHarness.idleUntil { next = AppHarness.nextStarted(from); next != null })
        return next!! to AppHarness.start<T>(next!!).get().also { AppHarness.settle() }
    }

    private fun text(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /**
     * ?.let makes this null when no alert has been shown yet, so idleUntil can poll it before any
     * dialog exists.
     */
    private fun alertMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun signInScreenSaysWhatGoesInEachFieldAndShowsLogoAndPrivacyLink() {
        val session = sessionScreen().get()
        val hints = listOf(R.id.session_edittext_username, R.id.session_edittext_password, R.id.session_edittext_authcode)
            .map { session.findViewById<EditText>(it).hint.toString() }
        assertEquals(listOf("用户名 / 手机号", "密码", "授权码 (选填)"), hints)
        val logo = session.findViewById<ImageView>(R.id.session_logo)
        assertNotNull("a placeholder logo when no logo file is given", logo.drawable)
        assertEquals("登录即表示同意《隐私政策》", session.findViewById<TextView>(R.id.privacy_text).text.toString())
        AppHarness.savePng(AppHarness.capture(session), "sign-in.png")
        assertTrue(logo.width > 0 && logo.isShown)
    }

    @Test
    fun authorizationCodeSignsInAndAWrongOrMissingEntryIsRefused() {
        val session = sessionScreen().get()
        session.findViewById<Button>(R.id.auth_code_button).performClick()
        // request is kept so that the result of the authcode screen can be handed back to the
        // sign-in screen later.
        val (request, authcode) = follow<SessionAuthcodeActivity>(session)
        val submit = authcode.findViewById<Button>(R.id.submit_button)

        // An empty form sets an error on the name layout and sends no token request.
        submit.performClick()
        assertEquals("不能为空", authcode.findViewById<TextInputLayout>(R.id.session_name_layout).error.toString())
        assertTrue("nothing is sent without a user name", backend.requests.none { it == "POST /v3/access_token" })

        text(authcode, R.id.session_name_et, "student2")
        text(authcode, R.id.session_password_et, "secret2")
        // A wrong authorization code is answered like a wrong password, and no account is stored.
        text(authcode, R.id.session_authcode_et, "WRONG")
        submit.performClick()
        assertTrue(AppHarness.idleUntil { alertMessage() == "用户名或密码无效." })
        assertNull(storedAccount())

        text(authcode, R.id.session_authcode_et, "STU2CODE")
        submit.performClick()
        // On success the authcode screen finishes itself; returnResult then passes its result to
        // the sign-in screen, which starts the main screen.
        assertTrue(AppHarness.idleUntil { authcode.isFinishing })
        AppHarness.savePng(AppHarness.capture(authcode), "authcode.png")
        AppHarness.returnResult(session, request, authcode)
        val (_, main) = follow<Activity>(session)
        assertTrue(main is StudentMainActivity)
        assertEquals("李小红", storedAccount()!!.name)
    }

    @Test
    fun tappingTheLogoElevenTimesOpensTheToolsAndAScannedTokenSignsIn() {
        val session = sessionScreen().get()
        val logo = session.findViewById<ImageView>(R.id.session_logo)
        repeat(5) { logo.performClick() }
        // Advances time between the two bursts of taps.
        AppHarness.settle(3500)
        assertNull("five taps open nothing", AppHarness.nextStarted(session))
        repeat(11) { logo.performClick() }
        // debugRequest is kept so that the result of the tools screen can be handed back to the
        // sign-in screen.
        val (debugRequest, debug) = follow<DebugActivity>(session)
        assertTrue(AppHarness.visibleTexts(debug.window.decorView).contains("工具列表"))

        // Grants the camera permission and registers one back-facing camera, so the scanner has a
        // camera to open.
        shadowOf(app).grantPermissions("android.permission.CAMERA")
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        debug.findViewById<View>(R.id.util_scan_to_login).performClick()
        val (scanRequest, scan) = follow<ScanToLoginActivity>(debug)
        // The camera stand-in: the scanner opens it, the display gives its preview a surface, and the camera hands a
        // preview frame showing teacher1's QR code to the scanner's preview callback.
        val scanner = scan.zXingScannerView
        // Waits until the scanner has added a child view, which holds its preview.
        assertTrue(AppHarness.idleUntil { scanner.childCount > 0 })
        // The capture is thrown away; it is taken only for its side effect of drawing the screen
        // before the size of the surface is read.
        AppHarness.capture(scan)
        val preview = findSurface(scanner)!!
        val holder = shadowOf(preview).fakeSurfaceHolder
        // toList copies the callbacks first, so a callback that adds or removes another one does
        // not disturb the loop; the size passed is the preview's own width and height.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 17, preview.width, preview.height) }
        val camera = cameraOf(scanner)
        val size = camera.parameters.previewSize
        // The frame is built at the camera's preview size, which is the size the scanner decodes
        // frames at.
        scanner.onPreviewFrame(qrFrame("TEA1CODE", size.width, size.height), camera)
        assertTrue(AppHarness.idleUntil { scan.isFinishing })
        // Results go back from the innermost screen outward: from scan to tools, then from tools
        // to sign-in.
        AppHarness.returnResult(debug, scanRequest, scan)
        AppHarness.returnResult(session, debugRequest, debug)

        val (_, main) = follow<Activity>(session)
        assertTrue(main is TeacherMainActivity)
        assertEquals("王老师", storedAccount()!!.name)
        // The scanned text ends up in the path of the personation token request.
        assertTrue(backend.requests.contains("POST /v2/personations/TEA1CODE/access_token"))
        assertTrue("the mock sign-in is tracked", AppHarness.idleUntil { "模拟登陆" in AppHarness.trackedEvents() })
    }

    /**
     * Searches depth first and returns the first SurfaceView found, or null when the tree has
     * none.
     */
    private fun findSurface(v: View): SurfaceView? = when (v) {
        is SurfaceView -> v
        is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { findSurface(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    private fun cameraOf(scanner: ZXingScannerView): Camera {
        // mCameraWrapper is private in BarcodeScannerView, so it is read by reflection to reach
        // the Camera that the scanner opened.
        val field = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
        return (field.get(scanner) as CameraWrapper).mCamera
    }

    /** An NV21 preview frame of [width] x [height] with a QR code of [text] in its middle. */
    private fun qrFrame(text: String, width: Int, height: Int): ByteArray {
        // A 640 x 480 preview, for example, gives a code 120 pixels square (480 / 4).
        val side = minOf(width, height) / 4
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 lays out width * height luma bytes, then half as many interleaved chroma bytes.
        // Luma 255 is white and chroma 128 is neutral, so the frame starts plain white; 640 x 480
        // gives 460800 bytes, 307200 of them luma.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 255.toByte() else 128.toByte() }
        // Centers the code; integer division drops an odd leftover pixel.
        val left = (width - side) / 2
        val top = (height - side) / 2
        for (y in 0 until side) for (x in 0 until side) {
            // Only luma is written: each dark module becomes 0, black, at row top + y and column
            // left + x.
            if (matrix.get(x, y)) frame[(top + y) * width + left + x] = 0
        }
        return frame
    }

    @Test
    fun forgottenPasswordIsResetWithTheTextedCode() {
        val session = sessionScreen().get()
        fun askCode(): ForgetPasswordActivity {
            // askCode opens a new forgot-password screen each time and presses its code button for
            // the same number.
            session.findViewById<Button>(R.id.session_button_forgot_password).performClick()
            val (_, forget) = follow<ForgetPasswordActivity>(session)
            text(forget, R.id.user_forget_password_phone, "13800000001")
            forget.findViewById<TextView>(R.id.user_forget_password_sms_button).performClick()
            return forget
        }
        val first = askCode()
        // The first request texts a code directly, with no captcha.
        assertTrue(AppHarness.idleUntil { backend.smsSent["13800000001"] != null })
        // Finishing this screen makes the second askCode start from a screen opened anew.
        first.finish()
        // asked again within a minute, from the screen opened anew: a captcha first, answered wrong, then right
        val forget = askCode()
        var captcha: android.app.AlertDialog? = null
        // Two rounds with the same steps: first a wrong answer (the right one with 0 put in
        // front), then the right one.
        for (right in listOf(false, true)) {
            val earlier = captcha
            // The dialog must be a new instance, not the one just answered, so a wrong answer has
            // to bring up a fresh captcha dialog.
            assertTrue(AppHarness.idleUntil { captcha = ShadowAlertDialog.getLatestAlertDialog(); captcha !== earlier && captcha!!.isShowing })
            val dialog = captcha!!
            assertEquals("填写验证码", shadowOf(dialog).title.toString())
            assertTrue(AppHarness.idleUntil { dialog.findViewById<ImageView>(R.id.captcha_imagecodes_image).drawable != null })
            // single() requires exactly one pending captcha on the backend, so after a wrong
            // answer only the new captcha may be pending.
            val answer = backend.captchas.values.single()
            dialog.findViewById<EditText>(R.id.captcha_edit_text).setText(if (right) answer else "0$answer")
            // Cleared before each confirm, so the later wait sees only a text that was sent after
            // the right answer.
            backend.smsSent.clear()
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // the code is texted before the app has its token: the countdown starts once it has
        val sms = forget.findViewById<TextView>(R.id.user_forget_password_sms_button)
        assertTrue(AppHarness.idleUntil { backend.smsSent["13800000001"] != null && sms.text.startsWith("重新发送") })
        // The right answer uses up the captcha on the backend.
        assertTrue(backend.captchas.isEmpty())
        val code = backend.smsSent["13800000001"]!!

        // Putting x in front makes the code wrong, so the SMS layout must show its error.
        text(forget, R.id.user_forget_password_sms_edittext, "x$code")
        forget.findViewById<Button>(R.id.user_forget_password_submit_button).performClick()
        val smsLayout = forget.findViewById<TextInputLayout>(R.id.sms_input_layout)
        assertTrue(AppHarness.idleUntil { smsLayout.error?.toString() == "不正确" })

        text(forget, R.id.user_forget_password_sms_edittext, code)
        forget.findViewById<Button>(R.id.user_forget_password_submit_button).performClick()
        AppHarness.savePng(AppHarness.capture(forget), "forget-password.png")
        // A correct code opens the reset screen, and the forgot-password screen finishes.
        val (_, reset) = follow<ResetPasswordActivity>(forget)
        assertTrue(forget.isFinishing)
        // The reset screen reuses the phone and SMS field ids for the new password and its
        // confirmation.
        text(reset, R.id.user_forget_password_phone, "newpass1")
        text(reset, R.id.user_forget_password_sms_edittext, "newpass1")
        AppHarness.savePng(AppHarness.capture(reset), "reset-password.png")
        reset.findViewById<Button>(R.id.user_forget_password_change_submit_button).performClick()
        assertTrue(AppHarness.idleUntil { reset.isFinishing })
        assertTrue(backend.requests.any { it.startsWith("PATCH /v3/reset_passwords/") })

        // After the reset the old password is refused, and the new one signs in to the student
        // screen.
        assertNull(AppHarness.submitSignIn("student1", "secret1").second)
        assertEquals("用户名或密码无效.", alertMessage())
        val next = AppHarness.submitSignIn("student1", "newpass1").second
        assertEquals(StudentMainActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun privacyPolicyOpensFromTheLinkAndANewerRevisionAsksAgain() {
        val controller = sessionScreen()
        val session = controller.get()
        // as? gives null when the latest dialog is of another kind or when none was shown.
        fun privacyDialog() = ShadowDialog.getLatestDialog() as? PrivacyDialog
        fun agree(revision: Int) {
            val dialog = privacyDialog()!!
            // Waits until the agree button is enabled before tapping it.
            assertTrue(AppHarness.idleUntil { dialog.agreeButton.isEnabled })
            assertTrue(dialog.contentHeadTextView.text.contains("《隐私政策》"))
            dialog.agreeButton.performClick()
            // Agreeing stores the revision number in localStore.
            assertEquals(revision, app.localStore.acceptPrivacyRevision.get())
        }
        assertTrue("nothing accepted yet: the policy asks on the first start", privacyDialog()?.isShowing == true)
        agree(1)

        session.findViewById<TextView>(R.id.privacy_text).performClick()
        val (_, page) = follow<PageActivity>(session)
        assertTrue(AppHarness.idleUntil { AppHarness.visibleTexts(page.window.decorView).contains("隐私政策") })
        // The page puts its HTML into the WebView through loadDataWithBaseURL, and the shadow
        // keeps the data of the last call.
        assertTrue(shadowOf(page.webView).lastLoadDataWithBaseURL.data.contains("本应用只为教学使用收集必要的信息"))
        AppHarness.savePng(AppHarness.capture(page), "privacy-page.png")

        // Pausing and resuming makes the screen check the policy again; with revision 1 already
        // accepted, only the first PrivacyDialog has ever been shown.
        controller.pause()
        AppHarness.settle()
        controller.resume()
        AppHarness.settle()
        assertEquals("the accepted revision is not asked again", 1, ShadowDialog.getShownDialogs().count { it is PrivacyDialog })

        // Raising the revision of the first page on the backend makes the next resume ask again.
        backend.state.getAsJsonArray("pages")[0].asJsonObject.addProperty("revision", 2)
        controller.pause()
        controller.resume()
        // getShownDialogs keeps every dialog shown so far, so a count of 2 means a second
        // PrivacyDialog appeared.
        assertTrue(AppHarness.idleUntil { ShadowDialog.getShownDialogs().count { it is PrivacyDialog } == 2 })
        agree(2)
    }
}
