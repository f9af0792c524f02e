package com.ll100.leaf.push

import android.content.Context
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.model.Trackable
import com.ll100.leaf.model.User2
import com.mixpanel.android.mpmetrics.l
import org.json.JSONObject

class MixpanelTracker : AccountListener {

  private var mixpanel: l? = null

  override fun onAccountSwitched(newAccount: User2, previousAccount: User2?) {
    trackAccount(newAccount)
  }

  override fun onAccountLoaded(account: User2) {
    // Identity is set before trackAccount, whose guard compares the stored id with this usercode.
    mixpanel?.y(account.usercode)
    mixpanel?.w()?.h(account.usercode)
    trackAccount(account)
  }

  override fun onAccountCleared() {
    // Sent before the reset so the event is still tied to the departing user.
    trackEvent("用户注销")
    mixpanel?.F()
  }

  fun trackEvent(event: String) {
    mixpanel?.J(event, JSONObject().apply {  })
  }

  fun trackEventWithProps(event: String, vararg trackables: Trackable) {
    val props = JSONObject().apply {
      for (trackable in trackables) {
        // Later trackables overwrite earlier ones when they share a key.
        for ((key, value) in trackable.eventProps) {
          put(key, value)
        }
      }
    }
    mixpanel?.J(event, props)
  }

  fun flush() {
    mixpanel?.q()
  }

  fun init(context: Context, deviceId: String) {
    mixpanel = l.v(context, "YOUR_MIXPANEL_TOKEN")
    mixpanel?.E(JSONObject().apply {
      put("设备", "Android")
      put("设备号", deviceId)
    })
  }

  fun trackAccount(account: User2) {
    // Skips people properties unless the tracked identity already matches this account.
    if (mixpanel?.u() != account.usercode) {
      return
    }
    // Usercodes of exactly eight characters get no people properties.
    if (account.usercode.length == 8) {
      return
    }

    val trackableList = mutableListOf<Trackable?>(account)
    if (account.isStudent()) {
      // The primary class may be null; filterNotNull drops it below.
      trackableList.add(account.studentExtra!!.primaryClazz)
    }
    if (account.isTeacher()) {
      trackableList.add(account.teacherExtra!!)
    }
    trackableList.filterNotNull().forEach {
      for ((key, value) in it.eventProps) {
        mixpanel?.w()?.b(key, value)
      }
    }
    // Clears ticket_code from the people profile on every tracked account.
    mixpanel?.w()?.c("ticket_code")
  }
}
