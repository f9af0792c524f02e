/*
 * Count for one unitModuleId within a unitId; every field defaults to zero.
 */
package com.ll100.leaf.model

class UnitModuleSummary: BaseModel() {
  var unitModuleId =0L

  var unitId=0L

  var count=0
}
