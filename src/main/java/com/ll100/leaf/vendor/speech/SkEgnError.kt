/*
 * Wraps an engine result JSON string as an exception and reads its "error" and "errId" fields,
 * falling back to false, 0 or a fixed message when the JSON or a field cannot be read.
 */
package com.ll100.leaf.vendor.speech

import org.json.JSONObject

class SkEgnError(private val json: String) : Exception() {

  fun isError(): Boolean {
    try {
      val jsonObject = JSONObject(json)
      val error = jsonObject.getString("error")
      val errId = jsonObject.getInt("errId")
      // An errId of 0 counts as no error, even when an error string is present.
      return !(error == null || errId == 0)
    } catch (e: Exception) {
    }

    return false
  }

  val errId: Int
    get() {
      return try {
        val jsonObject = JSONObject(json)
        jsonObject.getInt("errId")
      } catch (e: Exception) {
        0
      }
    }

  override fun toString(): String {
    try {
      val jsonObject = JSONObject(json)
      val error = jsonObject.getString("error")
      val errId = jsonObject.getInt("errId")
      return "错误代码: $errId, 错误描述: $error"
    } catch (e: Exception) {
    }
    return "未知错误"
  }

}
