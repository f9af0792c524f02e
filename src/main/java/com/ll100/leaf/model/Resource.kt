/*
 * Holds a resource's creation date and optional name.
 */
package com.ll100.leaf.model

import java.util.Date

class Resource : BaseModel() {
  lateinit var createdAt: Date
  var name: String? = null
}
