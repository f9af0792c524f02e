/*
 * Model wrapping one token string, which must be set before it is read.
 */
package com.ll100.leaf.model

class SessionToken : BaseModel() {
  lateinit var token: String
}
