/*
 * Account model with a password; reading it before it is assigned throws.
 */
package com.ll100.leaf.model

class Account : BaseModel() {
    lateinit var password: String
}
