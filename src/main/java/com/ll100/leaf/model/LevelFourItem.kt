/*
 * A block node whose level is set to 4 when it is built.
 */
package com.ll100.leaf.model

class LevelFourItem : BlockNode() {

  init {
    level = 4
  }

}
