/*
 * Base notice data: category and its text, publisher, title, publication time, modal flag and an
 * optional link.
 */
package com.ll100.leaf.model

import java.util.Date

open class Notice : BaseModel() {
  lateinit var category: String
  lateinit var categoryText: String
  var modal: Boolean = false
  lateinit var publisherName: String
  lateinit var title: String
  lateinit var publishedAt: Date
  var url: String? = null
}
