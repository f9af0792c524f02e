/*
 * Text model pairing a required raw value with optional HTML and a list of inline elements that is
 * empty by default.
 */
package com.ll100.leaf.model

class RichText : BaseModel() {
  lateinit var value: String
  var contentHtml: String? = null
  var formattedContent: List<InlineElement> = ArrayList()
}
