/*
 * Holds app-wide keys, the API base URL read from a Properties stream, and three toggles persisted
 * in SharedPreferences. load fixes the call order. The properties must be loaded before
 * loadLeafConfig reads LEAF_API_BASE_URL. loadSettings must restore the staging flag before the
 * staging check swaps in the staging key, secret and STAGING_API_BASE_URL. The debug flag is kept
 * only in memory.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import androidx.core.content.edit
import java.io.File
import java.io.InputStream
import java.util.Properties

class AppConfig(private val sharedPreferences: SharedPreferences) {
  var appKey = "YOUR_APP_KEY"
    private set
  var appSecret = "YOUR_APP_SECRET"
    private set
  var xiaomiAppId = "YOUR_XIAOMI_APP_ID"
    private set
  var xiaomiAppKey = "YOUR_XIAOMI_APP_KEY"
    private set
  var thirdPartyKey = "YOUR_THIRD_PARTY_KEY"
    private set
  var thirdPartySecret = "YOUR_THIRD_PARTY_SECRET"
    private set
  var wechatAppId = "YOUR_WECHAT_APP_ID"
    private set

  /**
   * Set only by loadLeafConfig or loadStagingConfig; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var leafApiBaseUrl: String
  var isEnabled: Boolean = false
    private set

  var isStaging: Boolean = false
    private set

  var isAntiBlueLight: Boolean = false
    private set

  var isSimpleMode: Boolean = false
    private set

  var isDebugMode: Boolean = false
    private set

  lateinit var recordingDir: File

  val config: Properties = Properties()

  /**
   * Only stores the flag. The staging key and URL are applied by load, so a change takes effect on
   * the next load.
   */
  fun setStaging(value: Boolean) {
    isStaging = value

    sharedPreferences.edit {
      putBoolean(STAGING_KEY, value)
    }
  }

  private fun loadStagingConfig() {
    appKey = "YOUR_STAGING_APP_KEY"
    appSecret = "YOUR_STAGING_APP_SECRET"
    leafApiBaseUrl = config.getProperty("STAGING_API_BASE_URL")
  }

  fun loadLeafConfig() {
    leafApiBaseUrl = config.getProperty("LEAF_API_BASE_URL")
  }

  fun initRecordingDir(filesDir: File) {
    // The directory is recreated empty on every load, so recordings from a previous run are
    // deleted. mkdir creates only this last level, so filesDir must already exist.
    this.recordingDir = File("${filesDir.absolutePath}/RecordingCache")
    if (this.recordingDir.exists()) {
      this.recordingDir.deleteRecursively()
    }

    this.recordingDir.mkdir()
  }

  fun loadConfigFile(configFile: InputStream) {
    config.load(configFile)
  }

  fun loadSettings() {
    // Going through the setters writes each value back to the preferences, with missing keys
    // defaulting to false.
    setStaging(sharedPreferences.getBoolean(STAGING_KEY, false))
    setAntiBlueLight(sharedPreferences.getBoolean(ANTI_BLUE_LIGHT_KEY, false))
    setSimpleMode(sharedPreferences.getBoolean(SIMPLE_MODE_KEY, false))
  }

  fun setAntiBlueLight(value: Boolean) {
    isAntiBlueLight = value

    sharedPreferences.edit {
      putBoolean(ANTI_BLUE_LIGHT_KEY, value)
    }
  }

  fun setDebugMode(value: Boolean) {
    isDebugMode = value
  }

  fun setSimpleMode(value: Boolean) {
    isSimpleMode = value

    sharedPreferences.edit {
      putBoolean(SIMPLE_MODE_KEY, value)
    }
  }

  companion object {
    private const val STAGING_KEY = "staging"
    private const val ANTI_BLUE_LIGHT_KEY = "antiBlueLight"
    private const val SIMPLE_MODE_KEY = "simpleMode"

    fun load(configFile: InputStream, sharedPreferences: SharedPreferences, filesDir: File): AppConfig {
      val appConfig = AppConfig(sharedPreferences)
      appConfig.loadConfigFile(configFile)
      appConfig.loadLeafConfig()
      appConfig.initRecordingDir(filesDir)
      appConfig.loadSettings()

      if (appConfig.isStaging) {
        appConfig.loadStagingConfig()
      }

      return appConfig
    }
  }
}
