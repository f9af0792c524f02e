/*
 * Records, for one homework paper id, whether it is finished; null when not set.
 */
package com.ll100.leaf.model

class PaperStatus : BaseModel() {
    var homeworkPaperId: Long = 0
    var finished: Boolean? = null
}
