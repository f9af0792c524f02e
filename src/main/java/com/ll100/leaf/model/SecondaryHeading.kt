/*
 * Heading node; init sets level 2 after BlockNode's constructor runs.
 */
package com.ll100.leaf.model

class SecondaryHeading : BlockNode() {

  init {
    level = 2
  }
}
