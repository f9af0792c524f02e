package com.ll100.leaf.model

class Chapter : BaseModel() {
  lateinit var name: String

  lateinit var code: String

  /**
   * Null when the chapter has no unit id.
   */
  var unitId: Long? = null
}
