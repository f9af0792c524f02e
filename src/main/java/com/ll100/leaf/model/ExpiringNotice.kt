/*
 * A notice with content and an expiry time that can say whether that time has passed.
 */
package com.ll100.leaf.model

import java.util.Date

import org.joda.time.DateTime

class ExpiringNotice : Notice() {

  lateinit var expiredAt: Date
  lateinit var content: String

  /**
   * True once expiredAt lies before the current moment.
   */
  fun isExpired(): Boolean {
    return DateTime(expiredAt).isBeforeNow
  }
}
