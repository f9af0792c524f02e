/*
 * Pairs a StudentProfile with the Date it joined; both must be assigned before being read.
 */
package com.ll100.leaf.model

import java.util.Date

class ClazzStudent: BaseModel() {
  lateinit var joinedAt: Date
  lateinit var student: StudentProfile
}
