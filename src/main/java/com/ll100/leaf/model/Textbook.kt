/*
 * Textbook with a required name and lists of unit tags and units, both empty by default.
 */
package com.ll100.leaf.model

class Textbook : BaseModel() {
  lateinit var name: String

  var unitTagList: List<String> = listOf()

  var units: List<Unit2> = listOf()
}
