/*
 * Base activity that binds each screen to a Bucket taken from its launching Intent, writes that
 * bucket to the database when state is saved and removes it from the registry on finish. Requests
 * go through the shared ApiClient, and subscriptions added to disposables are disposed in
 * onDestroy along with an analytics flush.
 */
package com.ll100.leaf.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.ApiRequest
import com.ll100.leaf.push.MixpanelTracker
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

open class BucketActivity: AppCompatActivity() {
  val disposables = CompositeDisposable()
  lateinit var bucket: Bucket
  lateinit var mixpanel: MixpanelTracker

  override fun finish() {
    bucketStore.removeBucket(bucket)
    super.finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mixpanel = components.analytics
    // The bucket is assigned here, so finish or onSaveInstanceState before onCreate would hit an
    // uninitialized lateinit.
    bucket = bucketStore.bucketFromIntent(intent)
  }

  override fun onDestroy() {
    disposables.dispose()
    mixpanel.flush()
    super.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    bucket.flush()
    super.onSaveInstanceState(outState)
  }

  companion object {
    init {
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
  }

  val components: AppComponents
    get() = application as AppComponents

  val bucketStore: BucketRegistry
    get() = components.bucketStore

  val client: ApiClient
    get() = components.client

  fun<T> request(request: ApiRequest<T>): Observable<T> {
    return client.execute(request)
  }
}
