/*
 * Lists the player states that PlayerEvents streams and filters on.
 */
package com.ll100.leaf.utils

enum class PlayerEvent {
  PENDING, PLAYING, PAUSED, ENDED,
}
