/*
 * Model with a code and a name, both assigned after construction.
 */
package com.ll100.leaf.model

class Subject : BaseModel() {
  lateinit var code: String
  lateinit var name: String
}
