/*
 * Lists the two visibility values, server and any.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

enum class Visibility : Deserializer<Visibility> {
  server,
  any;

  /**
   * Matches the exact string to a constant. Unknown strings give null.
   */
  override fun deserialize(jsonEnum: String): Visibility? {
    return when (jsonEnum) {
      "server" -> server
      "any" -> any
      else -> null
    }
  }
}
