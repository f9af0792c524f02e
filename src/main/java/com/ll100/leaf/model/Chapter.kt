package com.ll100.leaf.model

class Chapter : BaseModel() {
  lateinit var name: String

  lateinit var code: String

  /**
   * Null when the chapter has no unit id.
   */
  var unitId: Long? = null

  /**
   * The unit text's recording; null when the unit text has none.
   */
  var audioUrl: String? = null
}
