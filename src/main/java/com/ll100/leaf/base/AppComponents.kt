/*
 * Declares the app-wide services that activities get by casting their Application; BucketActivity
 * takes analytics, bucketStore and client from it.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import android.content.pm.PackageInfo
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.TokenClient
import com.ll100.leaf.push.ForegroundTimeTracker
import com.ll100.leaf.push.MixpanelTracker
import com.ll100.leaf.push.PushManager
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.File

/**
 * BucketActivity casts its Application to this type, so the app's Application class must implement
 * it.
 */
interface AppComponents {
  val wechatApi: IWXAPI
  val preferences: SharedPreferences
  val filesDir2: File?
  val client: ApiClient
  val repository: AppConfig
  val localStore: AccountSession
  val tracker: PushManager
  val analytics: MixpanelTracker
  val session: TokenClient
  val logger: ForegroundTimeTracker
  val bucketStore: BucketRegistry
  val router: ThemeStore
  val packageInfo2: PackageInfo
  fun runOnBackground(callback: Runnable)
}
