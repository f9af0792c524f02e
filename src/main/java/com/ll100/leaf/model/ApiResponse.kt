/*
 * Holds one response's status code, answer payload and per-field error lists.
 */
package com.ll100.leaf.model

class ApiResponse: BaseModel() {
  var status: Int = 0
  var data: AnswerInput? = null
  var errors: HashMap<String, List<String>>? = null
}
