/*
 * Clip timing and content; position must be set before it is read.
 */
package com.ll100.leaf.model

class MediaClip : BaseModel() {
  var time: Double? = null
  var duration: Double? = null
  var content: String? = null
  lateinit var position: String
}
