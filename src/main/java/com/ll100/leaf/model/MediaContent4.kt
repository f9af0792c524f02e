/*
 * Courseware carrying a media kind, an optional media URL and HTML content.
 */
package com.ll100.leaf.model

class MediaContent4: Courseware() {
  lateinit var mediaType: MediaKind

  var mediaUrl: String? = null

  lateinit var contentHtml: String
}
