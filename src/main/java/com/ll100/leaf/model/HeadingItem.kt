/*
 * Contract for serializable headings that give an optional id, a title and a type string.
 */
package com.ll100.leaf.model

import java.io.Serializable

interface HeadingItem : Serializable, Mappable {

  val id: Long?
  val title: String

  fun headingType(): String

}
