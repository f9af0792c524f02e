/*
 * Courseware subtype carrying a media kind and HTML content, with mediaUrl left null until it is
 * set.
 */
package com.ll100.leaf.model

class MediaContent : Courseware() {
  lateinit var mediaType: MediaKind
  lateinit var contentHtml: String
  var mediaUrl: String? = null
}
