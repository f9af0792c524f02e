/*
 * Holds a user's subscription and decides whether it is still active.
 */
package com.ll100.leaf.model

import java.util.Date

class Subscription : BaseModel() {
  var userId: Long = 0
  lateinit var name: String
  var isExpired: Boolean = false
  lateinit var expiredOn: Date
  var ticketCodes: MutableList<String> = mutableListOf()

  /**
   * Returns false when flagged expired. Otherwise it is true while the current time is at or
   * before expiredOn, compared to the millisecond.
   */
  fun subscribed(): Boolean {
    if (isExpired) {
      return false
    }

    val today = Date()
    return (today.compareTo(expiredOn) <= 0)
  }
}
