/*
 * Forwards account changes and app events to Mixpanel. Every call goes through a nullable client,
 * so nothing is sent until init has run. Loading an account identifies it and then copies its
 * properties onto the people profile; clearing logs a final event and resets the client.
 */
package com.ll100.leaf.push

import android.content.Context
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.model.Trackable
import com.ll100.leaf.model.User2
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

class MixpanelTracker : AccountListener {

  private var mixpanel: MixpanelAPI? = null

  override fun onAccountSwitched(newAccount: User2, previousAccount: User2?) {
    trackAccount(newAccount)
  }

  override fun onAccountLoaded(account: User2) {
    mixpanel?.identify(account.usercode)
    mixpanel?.getPeople()?.identify(account.usercode)
    trackAccount(account)
  }

  override fun onAccountCleared() {
    trackEvent("用户注销")
    mixpanel?.reset()
  }

  fun trackEvent(event: String) {
    mixpanel?.track(event, JSONObject().apply {  })
  }

  fun trackEventWithProps(event: String, vararg trackables: Trackable) {
    val props = JSONObject().apply {
      for (trackable in trackables) {
        // A key repeated across trackables is overwritten, so the last trackable's value wins.
        for ((key, value) in trackable.eventProps) {
          put(key, value)
        }
      }
    }
    mixpanel?.track(event, props)
  }

  fun flush() {
    mixpanel?.flush()
  }

  fun init(context: Context, deviceId: String) {
    mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN")
    mixpanel?.registerSuperProperties(JSONObject().apply {
      put("设备", "Android")
      put("设备号", deviceId)
    })
  }

  fun trackAccount(account: User2) {
    // Profile properties are written only when the client is already identified as this account's
    // usercode.
    if (mixpanel?.getDistinctId() != account.usercode) {
      return
    }
    if (account.usercode.length == 8) {
      return
    }

    val trackableList = mutableListOf<Trackable?>(account)
    if (account.isStudent) {
      // A student without studentExtra throws here; a null primaryClazz is dropped by
      // filterNotNull below.
      trackableList.add(account.studentExtra!!.primaryClazz)
    }
    if (account.isTeacher) {
      trackableList.add(account.teacherExtra!!)
    }
    trackableList.filterNotNull().forEach {
      for ((key, value) in it.eventProps) {
        mixpanel?.getPeople()?.set(key, value)
      }
    }
    mixpanel?.getPeople()?.unset("ticket_code")
  }
}
