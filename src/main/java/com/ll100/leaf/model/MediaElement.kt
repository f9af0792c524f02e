/*
 * A courseware item that carries media: an optional URL plus a required kind and HTML content.
 */
package com.ll100.leaf.model

class MediaElement: Courseware(), MediaContent2 {
    override var mediaUrl: String? = null
    override lateinit var mediaType: MediaKind
    override lateinit var contentHtml: String
}
