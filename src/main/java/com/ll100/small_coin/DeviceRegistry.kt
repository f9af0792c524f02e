/*
 * Registers this device with the push backend once and shares the resulting credentials with later
 * push-token and topic requests. setCredentials and setDeviceInfo must be called before any
 * request, because the lateinit fields and preferences they set are read by deviceDigest and
 * ensureRegisterDevice. registerDevice tracks a state and replays its outcome through a subject.
 * The bind and topic methods chain on registerDevice and send the credentials' authorization
 * header with their own requests. The registration is cached in shared preferences under a format
 * version and a device digest, so an unchanged device skips the network call.
 */
package com.ll100.small_coin

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.gson.JsonParseException
import com.ll100.small_coin.api.DeviceInfoRequest
import com.ll100.small_coin.api.DeviceTokenRequest
import com.ll100.small_coin.api.PushApi
import com.ll100.small_coin.api.PushBindRequest
import com.ll100.small_coin.model.AppRelease
import com.ll100.small_coin.model.PusherCredentials
import com.ll100.small_coin.utils.GsonHelper
import com.ll100.small_coin.utils.RequestStatus
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

class DeviceRegistry(private val context: Context) {
	companion object {
		val VERSION_KEY = "small_corn_version"
		/**
		 * Stored with the cache; ensureRegisterDevice compares it exactly, so changing it
		 * invalidates every previously cached registration.
		 */
		val APP_VERSION = "20200428"
		val DIGEST_KEY = "small_corn_device_digest"
		val DEVICE_INFO_KEY = "small_corn_device_info"
	}

	lateinit var sharedPreferences: SharedPreferences

	lateinit var clientId: String
	lateinit var clientSecret: String

	private lateinit var appVersion: String
	private lateinit var appRevision: String
	private lateinit var uid: String

	/**
	 * Joins uid, app version, revision and OS release with slashes, e.g. u1, 2.0, 15 and 10 give
	 * u1/2.0/15/10; a change in any part invalidates the cached registration.
	 */
	val deviceDigest: String
		get() {
			val sb = StringBuilder()
			sb.append(uid).append('/')
					.append(appVersion).append('/')
					.append(appRevision).append('/')
					.append(Build.VERSION.RELEASE)
			return sb.toString()
		}

	private val api = PushApi()

	var state: RequestStatus = RequestStatus.PENDING

	/**
	 * Replays the registration outcome to callers that arrive while a request runs or after it
	 * completed.
	 */
	var subject = ReplaySubject.create<PusherCredentials>()

	fun setCredentials(clientId: String, clientSecret: String) {
		this.clientId = clientId
		this.clientSecret = clientSecret
		this.sharedPreferences = context.getSharedPreferences("com.ll100.small_coin", Context.MODE_PRIVATE)
	}

	fun setDeviceInfo(appVersion: String, appRevision: String, uid: String) {
		this.appVersion = appVersion
		this.appRevision = appRevision
		this.uid = uid
	}

	fun registerDevice(): Observable<PusherCredentials> {
		// While a request is in flight or done, later callers get the subject, which replays the
		// credentials or the error; only the first caller's observable drives the request, so it
		// must be subscribed for the state to change.
		if(state == RequestStatus.REQUESTING){
			return this.subject
		}

		if(state == RequestStatus.COMPLETED){
			return this.subject
		}

		this.subject = ReplaySubject.create()
		this.state = RequestStatus.REQUESTING
		return ensureRegisterDevice().doOnNext{
			this.state = RequestStatus.COMPLETED
			this.subject.onNext(it)
		}.doOnError{
			// Returning to PENDING lets the next call create a fresh subject and retry, since the
			// errored subject cannot emit again.
			this.state = RequestStatus.PENDING
			this.subject.onError(it)
		}
	}

	fun fetchDeviceToken(): Observable<AppRelease> {
		return registerDevice().flatMap { response ->
			sendDeviceToken(response.httpAuthorizationHeader())
		}
	}

	fun sendDeviceToken(token: String): Observable<AppRelease> {
		val request = DeviceTokenRequest()
		request.setAuthorization(token)
		return api.execute(request)
	}

	fun registerPushToken(deviceToken: String, pusher: String, token: String): Observable<PusherCredentials> {
		val request = PushBindRequest()
		request.setAuthorization(token)
		request.setDeviceToken(deviceToken)
		request.setPusher(pusher)
		return api.execute(request)
	}

	fun updatePushTopics(pusher: String, topics: List<String>, token: String): Observable<PusherCredentials> {
		val request = PushBindRequest()
		request.setAuthorization(token)
		request.setPusher(pusher)
		request.setTopics(topics)
		return api.execute(request)
	}

	fun requestRegisterDevice(): Observable<PusherCredentials> {
		val request = DeviceInfoRequest()
		request.setClientCredentials(clientId, clientSecret)
		request.setModel(Build.MODEL)
		request.setAppVersion(appVersion)
		request.setBrand(Build.BRAND)
		request.setPlatform()
		request.setOsVersion(Build.VERSION.RELEASE)
		request.setUid(uid)
		request.setAppRevision(appRevision)
		return api.execute(request)
	}

	fun bindPushToken(token: String, pusher: String): Observable<PusherCredentials> {
		return registerDevice().flatMap { device ->
			if (device.token == token && device.pusher == pusher) {
				Observable.just(device)
			} else {
				registerPushToken(token, pusher, device.httpAuthorizationHeader()).doOnNext { response ->
					val editor = sharedPreferences.edit()
					editor.putString(DEVICE_INFO_KEY, GsonHelper.toJson3(response))
					editor.apply()
				}
			}
		}
	}

	fun syncPushTopics(pusher: String, topics: List<String>): Observable<PusherCredentials> {
		return registerDevice().flatMap { device ->
			if (device.topics == topics && device.pusher == pusher) {
				Observable.just(device)
			} else {
				updatePushTopics(pusher, topics, device.httpAuthorizationHeader()).doOnNext { response ->
					val editor = sharedPreferences.edit()
					editor.putString(DEVICE_INFO_KEY, GsonHelper.toJson3(response))
					// commit writes synchronously here, while the other cache writes use apply.
					editor.commit()
				}
			}
		}
	}

	fun ensureRegisterDevice(): Observable<PusherCredentials> {
		val digest = deviceDigest
		var useCache = false
		// the cached device info is reused only for the same stored format version and device digest
		if (sharedPreferences.getString(VERSION_KEY, null) == APP_VERSION) {
			if (sharedPreferences.getString(DIGEST_KEY, null) == digest) {
				useCache = true
			}
		}

		if (useCache) {
			val deviceInfoJson = sharedPreferences.getString(DEVICE_INFO_KEY, null)
			try {
				val response = GsonHelper.fromJson3<PusherCredentials>(deviceInfoJson!!, PusherCredentials::class.java)
				// If the cached JSON fails to parse, control falls through to a network
				// registration.
				return Observable.just(response)
			} catch (exception: JsonParseException) {}
		}

		return requestRegisterDevice().doOnNext { response ->
			val editor = sharedPreferences.edit()
			editor.putString(VERSION_KEY, APP_VERSION)
			editor.putString(DIGEST_KEY, digest)
			editor.putString(DEVICE_INFO_KEY, GsonHelper.toJson3(response))
			editor.apply()
		}
	}
}
