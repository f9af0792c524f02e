/*
 * Groups a schoolbook with unit modules and summaries; both lists default to empty.
 */
package com.ll100.leaf.model

class SchoolbookUnits : BaseModel() {
    lateinit var schoolbook: Schoolbook
    var unitModules: List<Textbook> = ArrayList()
    var summary: List<UnitModuleSummary> = ArrayList()
}
