/*
 * Model holding an optional reset token, which stays null until it is assigned.
 */
package com.ll100.leaf.model

class PasswordReset : BaseModel() {
  var resetPasswordToken: String? = null
}
