/*
 * Media kinds with lenient mapping from JSON strings.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

enum class MediaKind: Deserializer<MediaKind> {
  audio,
  video,
  none;

  /**
   * Unknown strings give null rather than valueOf's exception.
   */
  override fun deserialize(jsonEnum: String): MediaKind? {
    return when (jsonEnum) {
      "audio", "video", "none" -> MediaKind.valueOf(jsonEnum)
      else -> null
    }
  }
}
