/*
 * Pairs a knowledge id with a count, both zero until set.
 */
package com.ll100.leaf.model

class KnowledgeStatistic : BaseModel() {
  var knowledgeId: Long = 0
  var count: Int = 0
}
