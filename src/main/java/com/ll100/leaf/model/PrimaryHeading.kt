/*
 * Heading node; init sets level 1 after BlockNode's constructor runs.
 */
package com.ll100.leaf.model

class PrimaryHeading : BlockNode() {

  init {
    level = 1
  }
}
