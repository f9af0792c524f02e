/*
 * Count for a schoolbook; schoolbook must be set before it is read.
 */
package com.ll100.leaf.model

class SchoolbookStatistic : BaseModel() {
  var count = 0
  lateinit var schoolbook: Schoolbook
}
