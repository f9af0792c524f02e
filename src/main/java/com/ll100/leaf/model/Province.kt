/*
 * Holds a province record: name, id, code and a separate provinceName.
 */
package com.ll100.leaf.model

class Province: BaseModel() {
  lateinit var name: String
  var provinceId: Long = 0
  lateinit var code: String
  lateinit var provinceName: String
}
