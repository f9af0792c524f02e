/*
 * Heading node; init sets level 3 after BlockNode's constructor runs.
 */
package com.ll100.leaf.model

class TertiaryHeading : BlockNode() {
  init {
    level = 3
  }
}
