/*
 * Shared base for screens: it sets window flags, the content view with a full-screen overlay and
 * the toolbar, then runs onSafeCreate through components.runOnBackground and routes an
 * AccountInvalidException to an error dialog followed by logout. Dialogs pass through showDialog,
 * which tracks one dialog in currentDialog, cancels the previous one before showing the next, and
 * does nothing once the activity is finishing or destroyed. Alert and confirm dialogs are wrapped
 * in Observables that emit the pressed button's index. statusColor is kept so that onResume can
 * pass it to the overlay each time the screen returns.
 */
package com.ll100.leaf.base

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.jaeger.library.StatusBarUtil
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.TokenClient
import com.ll100.leaf.client.TokenRevoke
import com.ll100.leaf.ui.common.widget.LoadingOverlayLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindOptionalView
import lib.common.layout.ContentLayoutLookup
import timber.log.Timber
import java.io.IOException

abstract class BaseActivity : BucketActivity() {
  val menuButton: TextView? by bindOptionalView(R.id.toolbar_menu)
  val toolbarTitle: TextView? by bindOptionalView(R.id.toolbar_title)
  val toolbar: Toolbar? by bindOptionalView(R.id.toolbar)
  /**
   * Assigned in setupContentView and read in onResume, so an override of setupContentView must
   * assign it or onResume throws for an uninitialised lateinit property.
   */
  lateinit var nightModeView: LoadingOverlayLayout
  /**
   * Set to R.color.white in onCreate and replaced only by setStatusBarColor.
   */
  var statusColor = 0
    private set
  /**
   * Time in milliseconds of the back press that showed the exit toast; 0 means there has been none
   * yet.
   */
  private var lastBackPressTime: Long = 0
  /**
   * The last dialog passed to showDialog; each call replaces it, and onDestroy dismisses it.
   */
  protected var currentDialog: Dialog? = null

  private fun isLightColor(color: Int): Boolean {
    return ColorUtils.calculateLuminance(color) >= 0.5
  }

  fun showAlertDialog(message: String, title: String? = null) {
    createAlertDialogObservable(message, title).subscribe()
  }

  fun showAlertAndFinish(message: String) {
    createAlertDialogObservable(message).subscribe({ finish() }, { })
  }

  /**
   * Cold Observable: every subscription builds and shows a new dialog. Pressing the button emits
   * its index and completes. The dialog is not cancelable, so the Observable ends only through
   * that button.
   */
  fun createAlertDialogObservable(message: String, title: String? = null): Observable<Int> {
    return Observable.create<Int> { subscriber ->
      val builder = AlertDialog.Builder(this)
      builder.setCancelable(false)
      builder.setMessage(message)
      if (title != null) {
        builder.setTitle(title)
      }
      builder.setPositiveButton("确定") { _, which: Int ->
        subscriber.onNext(which)
        subscriber.onComplete()
      }
      showBuilderDialog(builder)
    }
  }

  fun showError(error: Throwable) {
    showErrorObservable(error).subscribe({ }, { })
  }

  @SuppressLint("CheckResult")
  fun showErrorAndFinish(error: Throwable) {
    showErrorObservable(error).subscribe({ finish() }, { })
  }

  @SuppressLint("CheckResult")
  fun showErrorObservable(error: Throwable): Observable<Int> {
    Timber.e(error, "alertErrorWithCallback")
    // For an unauthorized error the dialog's button logs the session out and restarts the session
    // screen in a cleared task. The returned Observable is empty, so a caller's onNext handler
    // never runs in this case.
    if (error is ClientUnauthorizedException) {
      val message = error.message!!
      createAlertDialogObservable(message).subscribe {
        session.logout()
        val c = Class.forName("com.ll100.leaf.ui.common.account.SessionActivity")
        startActivity(Intent(this, c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
      }
      return Observable.empty()
    }
    return createAlertDialogObservable(errorMessageOf(error))
  }

  /**
   * Changes status bar color dependent on [color]. If a status bar color
   * is brighter than 50%, we change the status bar icons to dark mode.
   * <br></br>If it is darker than 50%, we change the status bar icons to bright mode.
   *
   * @param color The status bar color.
   */
  fun applyStatusBarColor(color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
      window.statusBarColor = color
      // A colour at or above 0.5 on the 0..1 scale of ColorUtils.calculateLuminance gets dark status icons; assigning
      // the flag outright clears any other system UI flags.
      if (isLightColor(color)) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
      } else {
        window.decorView.systemUiVisibility = 0
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // API 21–22 cannot switch to dark status icons here, so only the colour is applied.
      StatusBarUtil.setColor(this, color)
    }
  }

  /**
   * Stores the colour so onResume can pass it to the overlay again.
   */
  fun setStatusBarColor(statusColor: Int) {
    this.statusColor = statusColor
    applyStatusBarColor(statusColor)
  }

  protected open fun setupWindowFlags() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }
  }

  protected open fun setupContentView() {
    // A null layout id skips setContentView. The overlay is added only when the content frame
    // already has a first child, so it is placed after that child and covers it.
    val layoutId = ContentLayoutLookup.layoutOfInstance(this)
    nightModeView = LoadingOverlayLayout(this)
    if (layoutId != null) {
      setContentView(layoutId)
    }
    val contentView = findViewById<View>(android.R.id.content)
    if ((contentView as? ViewGroup)?.getChildAt(0) != null) {
      val params = FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      )
      addContentView(nightModeView, params)
    }
  }

  /**
   * Does nothing when the layout has no toolbar view. The built-in title is hidden, and
   * setToolbarTitle also writes to toolbarTitle.
   */
  protected fun setupToolbar() {
    if (toolbar != null) {
      setSupportActionBar(toolbar)
      val actionBar = supportActionBar!!
      actionBar.setDisplayHomeAsUpEnabled(true)
      actionBar.setDisplayShowTitleEnabled(false)
      toolbar!!.setNavigationOnClickListener { onBackPressed() }
    }
  }

  /**
   * Example: a press at t=10000 shows the toast and stores 10000. A press at 11500 (1500 ≤ 2000)
   * opens the home screen without finishing this activity. A press at 15000 (5000 > 2000) shows
   * the toast again.
   */
  fun exitOnDoubleBack() {
    val currentTimeMillis = System.currentTimeMillis()
    if (currentTimeMillis - lastBackPressTime > 2000) {
      val toast = Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT)
      toast.show()
      lastBackPressTime = currentTimeMillis
    } else {
      val startMain = Intent(Intent.ACTION_MAIN)
      startMain.addCategory(Intent.CATEGORY_HOME)
      startActivity(startMain)
    }
  }

  @Suppress("DEPRECATION")
  fun isFinishingOrDestroyed(): Boolean {
    // isDestroyed exists only from API 17, so older devices check isFinishing alone.
    return isFinishing || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && isDestroyed
  }

  @SuppressLint("CheckResult")
  fun logout() {
    // The progress dialog becomes currentDialog and is cancelled in doAfterTerminate.
    showProgress("正在退出")
    val request = TokenRevoke()
    request.setTokenHolder(session.tokenHolder)
    request.putTokenParam()
    // doAfterTerminate runs after success or error, so the local logout and finish happen even
    // when the revoke request fails. The empty error consumer swallows that failure.
    this.request(request).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
      session.logout()
      dismissCurrentDialog()
      val c = Class.forName("com.ll100.leaf.ui.common.account.SessionActivity")
      val intent = Intent(this, c)
      // The session screen is started only when accountState.isEnabled is false. The activity
      // finishes in both cases.
      if (!accountState.isEnabled) {
        startActivity(intent
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
      }
      finish()
    }.subscribe({ }, { })
  }

  @SuppressLint("CheckResult")
  fun handleAccountInvalid(exception: Exception) {
    // logout runs on the dialog's onNext. For a ClientUnauthorizedException the Observable is
    // empty, so showErrorObservable's own session logout applies instead.
    showErrorObservable(exception).subscribe { logout() }
  }

  fun errorMessageOf(error: Throwable): String {
    // Any IOException gets the fixed network message whatever its own text is. Other errors use
    // their message, or "未知错误" plus toString() when the message is null.
    if (error is IOException) {
      return "网络链接失败, 请稍后重试"
    }
    return if (error.message != null) error.message!! else "未知错误 $error"
  }

  fun showToast(message: String) {
    // Posted to the UI thread so code running in onSafeCreate can call it.
    runOnUiThread {
      Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
  }

  fun showProgress(message: String) {
    runOnUiThread {
      // Not cancelable, so it stays until dismissCurrentDialog or the next showDialog call removes
      // it.
      val progress = ProgressDialog(this)
      progress.setCancelable(false)
      progress.setMessage(message)
      showDialog(progress)
    }
  }

  /**
   * The cancel button completes without emitting, so only the action button reaches a subscriber's
   * onNext.
   */
  fun createConfirmObservable(title: String, message: String, action: String, cancel: String): Observable<Int> {
    return Observable.create<Int> { subscriber ->
      val builder = AlertDialog.Builder(this)
      builder.setCancelable(false)
      builder.setTitle(title)
      builder.setMessage(message)
      builder.setNegativeButton(cancel) { _, _ ->
        subscriber.onComplete()
      }
      builder.setPositiveButton(action) { _, which: Int ->
        subscriber.onNext(which)
        subscriber.onComplete()
      }
      showBuilderDialog(builder)
    }
  }

  fun showBuilderDialog(builder: AlertDialog.Builder) {
    runOnUiThread {
      val dialog = builder.create()
      showDialog(dialog)
    }
  }

  fun showDialog(dialog: Dialog) {
    // These guards run on the caller's thread before the work is posted.
    if (isFinishing) {
      return
    }
    @Suppress("DEPRECATION") val destroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed
    if (destroyed) {
      return
    }
    runOnUiThread {
      // Cancelling the previous dialog first keeps at most one tracked dialog on screen.
      dismissCurrentDialog()
      dialog.show()
      currentDialog = dialog
    }
  }

  @Throws(AccountInvalidException::class)
  protected open fun onSafeCreate(savedInstanceState: Bundle?) {
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Window flags are set before super.onCreate.
    setupWindowFlags()
    super.onCreate(savedInstanceState)
    setupContentView()
    setupToolbar()
    statusColor = ContextCompat.getColor(this, R.color.white)
    // Only AccountInvalidException is caught here. Any other exception from onSafeCreate
    // propagates out of this block.
    components.runOnBackground {
      try {
        onSafeCreate(savedInstanceState)
      } catch (exception: AccountInvalidException) {
        handleAccountInvalid(exception)
      }
    }
  }

  override fun onDestroy() {
    // Dismisses directly because dismissCurrentDialog returns early once the activity is
    // finishing.
    if (currentDialog != null) {
      if (currentDialog!!.isShowing) {
        currentDialog!!.dismiss()
      }
    }
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so a change to isAntiBlueLight made on another screen applies on
    // return.
    nightModeView.setLoading(accountState.isAntiBlueLight, this, statusColor)
  }

  val session: AccountSession
    get() = components.localStore

  val accountState: AppConfig
    get() = components.repository

  val api: TokenClient
    get() = components.session

  val preferenceStore: ThemeStore
    get() = components.router

  fun dismissCurrentDialog() {
    // Same finishing and destroyed guards as showDialog. cancel also dismisses the dialog.
    if (isFinishing) {
      return
    }
    @Suppress("DEPRECATION") val destroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed
    if (destroyed) {
      return
    }
    if (currentDialog != null) {
      if (currentDialog!!.isShowing) {
        runOnUiThread { currentDialog!!.cancel() }
      }
    }
  }

  fun hideKeyboard() {
    val inputMethodManager = applicationContext
        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (inputMethodManager.isActive) {
      inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
  }

  protected fun setMenuTitle(menuTitle: String) {
    // Requires a view with id toolbar_menu in the layout; without one the !! throws.
    val view = menuButton!!
    view.visibility = View.VISIBLE
    view.text = menuTitle
  }

  protected fun setMenuAction(menuTitle: String, onClickListener: View.OnClickListener) {
    val view = menuButton!!
    view.visibility = View.VISIBLE
    view.text = menuTitle
    view.setOnClickListener(onClickListener)
  }

  protected fun setToolbarTitle(title: String) {
    // Requires a toolbar. The custom title view is optional and updated when present.
    toolbar!!.title = title
    toolbarTitle?.text = title
  }
}
