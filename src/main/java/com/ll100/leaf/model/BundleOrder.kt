/*
 * Holds an order's number, bundle name, quantity, optional remark, state and creation time, plus
 * properties for tracking events.
 */
package com.ll100.leaf.model

import java.util.Date

class BundleOrder: BaseModel(), Trackable {
  lateinit var no: String
  lateinit var bundleName: String
  var quantity: Int = 0
  var remark: String? = null
  var state: String? = null
  var createdAt: Date? = null

  override var eventProps: MutableMap<String, Any> = hashMapOf()
}
