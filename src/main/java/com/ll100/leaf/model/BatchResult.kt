/*
 * Counts successes and errors among a list of batched responses.
 */
package com.ll100.leaf.model

class BatchResult: BaseModel() {
  var result: List<ApiResponse> = mutableListOf()
  val errorsCount: Int
    get() {
      return result.size - successCount
    }
  val successCount: Int
    get() {
      // Only statuses 200 through 299 count as success; errors are the remainder.
      return result.filter { (200..299).contains(it.status) }.count()
    }
}
