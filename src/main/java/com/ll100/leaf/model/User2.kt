/*
 * User model whose role flags depend on which extra record is present: teacherExtra makes
 * isTeacher true and studentExtra makes isStudent true, so both flags or neither can hold.
 * Subscription checks read the subscriptions list, and displayName falls back to name when there
 * is no nickname.
 */
package com.ll100.leaf.model

import java.util.Date
import java.util.HashMap

class User2 : BaseModel(), Trackable {
  var userId = 0L
  lateinit var usercode: String
  lateinit var name: String
  var revision: String? = null
  lateinit var gender: String
  lateinit var genderText: String
  var nickname: String? = null
  var primaryCity: Province? = null
  var primaryGrade: Grade? = null
  var studentExtra: CurrentUser? = null
  var teacherExtra: TeacherExtra? = null
  var channels: List<String> = ArrayList()
  var subscriptions: List<Subscription> = ArrayList()
  var avatarUrl: String? = null
  var phone: String? = null
  var phoneRequired = false
  override var eventProps: Map<String, Any> = HashMap()

  val isTeacher: Boolean
    get() {
      return teacherExtra != null
    }

  val isStudent: Boolean
    get() {
      return studentExtra != null
    }

  val isFemale: Boolean
    get() {
      return gender == "female"
    }

  fun isMale(): Boolean {
    return gender == "male"
  }

  fun allowPersonalPurchase(): Boolean {
    // False when there is no student extra or it has no primary school; otherwise the school's own
    // flag decides.
    return studentExtra?.primarySchool?.allowPersonalPurchase ?: false
  }

  /**
   * A null ticket code always counts as subscribed. Otherwise the first subscription whose
   * ticketCodes contain the code decides, and it counts only while the current time is not past
   * its expiredOn. No matching subscription gives false.
   */
  fun subscribed(ticketCode: String?): Boolean {
    if (ticketCode == null) {
      return true
    }
    val expiredOn = subscriptions.find { s -> s.ticketCodes.contains(ticketCode) }?.expiredOn
    return expiredOn != null && Date().compareTo(expiredOn) <= 0
  }

  /**
   * True when the list is empty, or when every subscription is both past its expiredOn and flagged
   * isExpired. A single subscription that fails either test makes the result false.
   */
  val isMemberExpired: Boolean
    get() {
      if (subscriptions.isEmpty()) {
        return true
      }

      subscriptions.forEach { s ->
        if (!(Date().compareTo(s.expiredOn) > 0 && s.isExpired)) {
          return false
        }
      }
      return true
    }

  val displayName: String
    get() {
      return nickname ?: name
    }
}
