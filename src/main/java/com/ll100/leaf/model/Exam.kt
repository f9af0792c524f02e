/*
 * Exam model whose title and begin and end dates must be assigned before being read.
 */
package com.ll100.leaf.model

import java.util.Date

class Exam : BaseModel() {
    lateinit var title: String
    lateinit var beginAt: Date
    lateinit var endAt: Date
}
