package com.ll100.leaf.model

interface MediaContent2 : Mappable, Trackable {

  var mediaType: MediaKind
  var mediaUrl: String?
  var contentHtml: String

  /**
   * Implementers must supply their own map of event properties.
   */
  override var eventProps: Map<String, Any>

}
