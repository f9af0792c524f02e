/*
 * Value type that groups schoolbook, unit-module and unit ids into one model.
 */
package com.ll100.leaf

import com.ll100.leaf.model.BaseModel

class UnitKey(val schoolbookId: Long, val unitModuleId: Long, val unitId: Long) : BaseModel()
