/*
 * Describes a product: its name, whether one person may buy it, and its tracking properties.
 */
package com.ll100.leaf.model

class Product : BaseModel(), Trackable {
  lateinit var name: String
  var allowPersonalPurchase: Boolean = false

  override var eventProps: MutableMap<String, Any> = hashMapOf()
}
