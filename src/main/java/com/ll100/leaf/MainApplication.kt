/*
 * Application entry point that, during onCreate, loads preferences and settings, builds the HTTP
 * and API client stack, and then wires up analytics, push, theme, error reporting, audio tools, a
 * local object database and the WeChat SDK. Most of these register with the account session as
 * lifecycle listeners, so that session must exist before they start. The class hands these
 * services out through its AppComponents properties. When the activity tracker reports foreground
 * time, it clears notifications, broadcasts an update check and may revalidate the account.
 */
package com.ll100.leaf

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.widget.Toast
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import androidx.multidex.MultiDexApplication
import com.facebook.stetho.Stetho
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.agconnect.config.LazyInputStream
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechUtility
import com.ll100.bang_math.R
import com.ll100.leaf.base.AccountRevisionInterceptor
import com.ll100.leaf.base.AccountSession
import com.ll100.leaf.base.AppComponents
import com.ll100.leaf.base.AppConfig
import com.ll100.leaf.base.BucketRegistry
import com.ll100.leaf.base.ObjectDatabase
import com.ll100.leaf.base.SessionStore
import com.ll100.leaf.base.ThemeStore
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.ClientCredentialsInterceptor
import com.ll100.leaf.client.TokenClient
import com.ll100.leaf.client.TokenRefreshInterceptor
import com.ll100.leaf.push.DeepLinkRouter
import com.ll100.leaf.push.DurationListener
import com.ll100.leaf.push.ForegroundTimeTracker
import com.ll100.leaf.push.MixpanelTracker
import com.ll100.leaf.push.PushManager
import com.ll100.leaf.push.SentryReporter
import com.ll100.leaf.push.ThemeAccountListener
import com.ll100.leaf.ui.common.other.SystemVersionChecker
import com.ll100.small_coin.HuaweiTopicPusher
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.jetbrains.anko.db.BLOB
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createIndex
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

class MainApplication : MultiDexApplication(), DurationListener, AppComponents {
  private lateinit var accountSession: AccountSession
  private lateinit var settings: AppConfig
  private lateinit var tokenHolder: TokenClient
  private lateinit var sharedPreferences: SharedPreferences
  private lateinit var theme: ThemeStore
  private lateinit var leafClient: ApiClient
  private lateinit var bundleBus: BucketRegistry
  private lateinit var wxApi: IWXAPI
  private lateinit var smallCoinManager: PushManager
  /**
   * Settable from outside and exposed as filesDir2; nothing in this class assigns it.
   */
  var storageDir: File? = null
  private val startupTasks = MixpanelTracker()
  private val activityTracker = ForegroundTimeTracker()
  private val sentryReporter = SentryReporter()
  private val pushService = DeepLinkRouter()

  /**
   * Runs after the property initializers above, so activityTracker (returned by logger) already
   * exists when this application registers for its foreground-duration callbacks.
   */
  init {
    logger.addListener(this)
  }

  private fun initWeChat() {
    val APP_ID = settings.wechatAppId
    wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true)
    wxApi.registerApp(settings.wechatAppId)

  }

  /**
   * The first call stores a random UUID under the "uuid" preference key, and every later call
   * returns that stored value, so initStartupTasks and initSmallCoin get the same id across
   * launches. It must not run before onCreate assigns sharedPreferences, because preferences reads
   * that lateinit field.
   */
  fun getOrCreateUuid(): String {
    val oldUvid = preferences.getString("uuid", null)

    if (oldUvid != null) {
      return oldUvid
    }

    val newUvid = UUID.randomUUID().toString()
    preferences.edit { putString("uuid", newUvid) }
    return newUvid
  }

  fun getSentryReporter(): SentryReporter {
    return sentryReporter
  }

  fun getPushService(): DeepLinkRouter {
    return pushService
  }

  override fun onCreate() {
    super.onCreate()

    // From here on the tracker receives activity callbacks, and its duration reports come back
    // through onForegroundDuration.
    registerActivityLifecycleCallbacks(logger)
    // Assigned first because AppConfig.load and ThemeStore.Factory.create both read it through the
    // preferences getter.
    sharedPreferences = getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
    settings = AppConfig.load(assets.open("settings.properties"), preferences, filesDir)
    theme = ThemeStore.Factory.create(preferences)

    // Order matters: initNetwork creates accountSession, and initUpdateChecker, initStartupTasks,
    // initPush, initTheme and initSmallCoin all add listeners to it, so calling any of them
    // earlier would throw on the uninitialized lateinit field.
    initRxErrorHandler()
    initNetwork()
    initUpdateChecker()
    initSpeech()
    initStartupTasks()
    initAudioSettings()
    initPush()
    initTheme()
    initFfmpeg()
    initBundleDatabase()
    initSmallCoin()
    initWeChat()
  }

  private fun initRxErrorHandler() {
    // An empty global handler means errors RxJava cannot deliver to a subscriber are dropped
    // instead of reaching the default handler, which rethrows them.
    RxJavaPlugins.setErrorHandler { }
  }

  private fun initSpeech() {
    SpeechUtility.createUtility(this, SpeechConstant.APPID + "=YOUR_IFLYTEK_APP_ID")
  }

  private fun initStartupTasks() {
    // In staging, analytics is neither initialized nor registered as an account listener.
    if (repository.isStaging) {
      return
    }

    startupTasks.init(this, getOrCreateUuid())
    accountSession.addLifecycleListener(startupTasks)
  }

  private fun initPush() {
    pushService.attach(this)
    accountSession.addLifecycleListener(pushService)
  }

  private fun initTheme() {
    val controller = ThemeAccountListener()
    controller.theme = theme
    accountSession.addLifecycleListener(controller)
  }

  private fun initNetwork() {
    tokenHolder = SessionStore(preferences)
    val httpClient = createHttpClient()
    // The user agent has the form <site_id>/<versionName>-<versionCode> (Android; U;
    // <CPU_ABI>-<release>; <language>-<country>), so version 2.1.0 with code 210 on an arm64-v8a
    // device running 10 in zh_CN gives ".../2.1.0-210 (Android; U; arm64-v8a-10; zh-CN)".
    leafClient = ApiClient(httpClient, settings.leafApiBaseUrl,
        getString(R.string.site_id) + "/" + packageInfo2.versionName + "-" + PackageInfoCompat.getLongVersionCode(packageInfo2) + " (Android; U; " + Build.CPU_ABI + "-" + Build.VERSION.RELEASE + "; " + Locale.getDefault().language + "-" + Locale.getDefault().country + ")")

    accountSession = AccountSession(client, preferences, session)

    // These interceptors are appended only after the ApiClient exists, because two of them take
    // the client itself; they go in this order: token refresh, client credentials, account
    // revision.
    client.interceptors.add(TokenRefreshInterceptor(session, client))
    client.interceptors.add(ClientCredentialsInterceptor(repository.config))
    client.interceptors.add(AccountRevisionInterceptor(client, localStore))
  }

  override val session: TokenClient
    get() = tokenHolder

  private fun createHttpClient(): OkHttpClient {
    val builder = OkHttpClient.Builder()
    builder.connectTimeout(30, TimeUnit.SECONDS)
    builder.readTimeout(30, TimeUnit.SECONDS)
    builder.writeTimeout(30, TimeUnit.SECONDS)
    // Stetho is initialized before its network interceptor is attached below.
    Stetho.initializeWithDefaults(this)
    builder.addNetworkInterceptor(StethoInterceptor())
    val loggingInterceptor = HttpLoggingInterceptor()
    loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
    builder.addNetworkInterceptor(loggingInterceptor)
    // This local shadows the Context cacheDir property, and when it is null no response cache is
    // configured.
    val cacheDir = cacheDir
    if (cacheDir != null) {
      val baseCacheDirectory = File(cacheDir, "HttpResponseCache")
      // 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB) of response cache.
      builder.cache(Cache(baseCacheDirectory, 10 * 1024 * 1024.toLong()))
    }
    return builder.build()
  }

  fun initUpdateChecker() {
    sentryReporter.init(this)
    accountSession.addLifecycleListener(sentryReporter)
  }

  /**
   * Setting the package limits delivery to receivers inside this app; VersionBroadcastReceiver
   * handles this action.
   */
  fun sendUpdateBroadcast() {
    val intent = Intent()
    intent.action = VersionBroadcastReceiver.updateAction
    intent.`package` = packageName
    sendBroadcast(intent)
  }

  /**
   * Snapshots the stored account and fetches the current one from the server. If the two differ,
   * or the request fails, the user is logged out; if they are equal, the fetched account is
   * written back.
   */
  fun checkForUpdate() {
    var beforeStore: com.ll100.leaf.model.User2? = localStore.accountStore.get()
    client.execute(AccountRequest().apply { setAccountPath() }).subscribe({ afterStore ->
      if (beforeStore != afterStore) {
        localStore.logout()
      } else {
        localStore.updateAccount(afterStore)
        beforeStore = afterStore
      }
    }, {
      localStore.logout()
    })
  }

  private fun showAudioLoadError() {
    val text = "音频库加载失败, 无法使用跟读朗读功能, 请重启程序或者更换手机!"
    val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
    toast.show()
  }

  fun initAudioSettings() {
    // Debug mode is on only when SystemVersionChecker reports a device below Lollipop.
    settings.setDebugMode(SystemVersionChecker.isBelowLollipop())
  }

  /**
   * Both failure paths, the asynchronous load failure and the synchronous not-supported exception,
   * show the same toast; success needs no handling.
   */
  fun initFfmpeg() {
    try {
      FFmpeg.getInstance(applicationContext).loadBinary(object : LoadBinaryResponseHandler() {
        override fun onFailure() {
          showAudioLoadError()
        }
      })
    } catch (e: FFmpegNotSupportedException) {
      // Handle if FFmpeg is not supported by device
      showAudioLoadError()
    }
  }

  fun initBundleDatabase() {
    // Because onUpgrade drops and recreates the table, raising this version discards every stored
    // row.
    val helper = object : ManagedSQLiteOpenHelper(this, "bundles.sqlite", version = 4) {
      override fun onCreate(db: SQLiteDatabase) {
        // Each row holds bucket, layer and name text columns plus a BLOB payload; ifNotExists is
        // false, so this runs only on a fresh or just-dropped table.
        db.createTable("bus_objects", false,
            "bucket" to TEXT,
            "layer" to TEXT,
            "name" to TEXT,
            "blob" to BLOB)
        // Three separate single-column indexes, not one composite index.
        db.createIndex("bus_objects_bucket", "bus_objects", false, false, "bucket")
        db.createIndex("bus_objects_layer", "bus_objects", false, false, "layer")
        db.createIndex("bus_objects_name", "bus_objects", false, false, "name")
      }

      override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.dropTable("bus_objects", true)
        onCreate(db)
      }
    }

    val db = ObjectDatabase(helper)
    this.bundleBus = BucketRegistry(db)
  }

  /**
   * Called by the foreground tracker. Each call clears all of this app's notifications and
   * broadcasts an update check, and only when duration exceeds 14400 (3600 × 4) is the account
   * also revalidated through checkForUpdate.
   */
  override fun onForegroundDuration(duration: Double) {
    val notifyManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notifyManager.cancelAll()

    sendUpdateBroadcast()

    if (duration > 3600 * 4) {
      checkForUpdate()
    }
  }

  override val router: ThemeStore
    get() = theme

  /**
   * Runs before onCreate. On EMUI devices it overlays the AppGallery Connect config with
   * agconnect-services.json from assets, and the stream is null when that asset cannot be opened.
   */
  override fun attachBaseContext(base: Context?) {
    super.attachBaseContext(base)
    if (HuaweiTopicPusher.isEmui()) {
      val loaderConfigBuilder = AGConnectServicesConfig.fromContext(this)
      loaderConfigBuilder.overlayWith(object : LazyInputStream(this) {
        override fun get(context: Context): InputStream? {
          try {
            return context.assets.open("agconnect-services.json")
          } catch (e: IOException) {
            // Do nothing.
          }

          return null
        }
      })
    }
  }

  /**
   * Must run after initNetwork, since localStore returns accountSession, and after settings is
   * loaded, since repository returns it.
   */
  private fun initSmallCoin() {
    this.smallCoinManager = PushManager()
    smallCoinManager.start(repository, getOrCreateUuid(), packageInfo2, this)
    localStore.addLifecycleListener(smallCoinManager)
  }

  override val repository: AppConfig
    get() = settings

  override val localStore: AccountSession
    get() = accountSession

  override val preferences: SharedPreferences
    get() = sharedPreferences

  override val wechatApi: IWXAPI
    get() = wxApi

  /**
   * Queried from PackageManager on every access rather than cached, and a lookup failure is
   * rethrown as an unchecked exception.
   */
  override val packageInfo2: PackageInfo
    get() {
    try {
      return packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
      throw RuntimeException(e)
    }

  }

  override val client: ApiClient
    get() = leafClient

  override val filesDir2: File?
    get() = storageDir

  override val tracker: PushManager
    get() = smallCoinManager

  override val analytics: MixpanelTracker
    get() = startupTasks

  override val bucketStore: BucketRegistry
    get() = bundleBus

  override val logger: ForegroundTimeTracker
    get() = activityTracker

  /**
   * Whether the callback runs is decided by tokenHolder.runIfPresent.
   */
  override fun runOnBackground(callback: Runnable) {
    tokenHolder.runIfPresent(callback)
  }
}
