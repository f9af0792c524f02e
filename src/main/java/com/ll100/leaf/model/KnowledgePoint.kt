/*
 * Knowledge point with a code and a name that nests further KnowledgePoint instances in a list
 * that starts empty.
 */
package com.ll100.leaf.model

class KnowledgePoint : BaseModel() {
  var parentId = 0L
  lateinit var code: String
  lateinit var name: String
  var knowledges: MutableList<KnowledgePoint> = ArrayList()
}
