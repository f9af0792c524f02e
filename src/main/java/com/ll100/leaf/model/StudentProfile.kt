/*
 * Sets id and name on construction; memberExpired starts false and can only be changed inside this
 * class.
 */
package com.ll100.leaf.model

import java.util.Date

class StudentProfile(id: Long, name: String) : User3() {
  var memberExpired = false
    private set
  var memberExpiredOn: Date? = null

  init {
    this.name = name
    this.id = id
  }
}
