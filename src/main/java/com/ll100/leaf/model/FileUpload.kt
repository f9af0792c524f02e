/*
 * Upload record with a user id and token, whose state starts as pending and whose fileUrl and
 * message start as null.
 */
package com.ll100.leaf.model

class FileUpload : BaseModel() {
  var userId: Long = 0L
  lateinit var token: String
  var fileUrl: String? = null
  var state: String = "pending"
  var message: String? = null
}
