/*
 * Holds a suite's media source content, both as formatted records and as optional HTML.
 */
package com.ll100.leaf.model

class MediaSource : BaseModel() {
  var suiteId: Long = 0
  var formattedMediaSource: List<PlainRecord> = mutableListOf()
  var mediaSourceHtml: String? = null
}
