/*
 * Holds one content block: its type, optional media with its URL and duration, formatted content
 * and a hide flag.
 */
package com.ll100.leaf.model

class ContentBlock : BaseModel() {
  lateinit var type: ContentType
  lateinit var mediaType: MediaKind
  var mediaUrl: String? = null
  var mediaDuration: Float? = null
  var formattedContent: List<PlainRecord> = mutableListOf()
  var hide: Boolean = false
}
