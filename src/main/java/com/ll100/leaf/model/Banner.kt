/*
 * Holds a banner's poster image URL, link URL and position string.
 */
package com.ll100.leaf.model

class Banner: BaseModel() {
  lateinit var posterUrl: String
  lateinit var url: String
  lateinit var position: String
}
