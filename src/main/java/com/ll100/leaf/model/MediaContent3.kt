/*
 * A courseware that also carries HTML content, a media kind and optional media URL.
 */
package com.ll100.leaf.model

class MediaContent3: Courseware(), MediaContent2 {
  override lateinit var contentHtml: String
  override lateinit var mediaType: MediaKind
  override var mediaUrl: String? = null
}
