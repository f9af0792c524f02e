/*
 * Model for a class student whose student profile must be assigned before it is read.
 */
package com.ll100.leaf.model

class ClassStudent : BaseModel() {
  lateinit var student: StudentProfile
}
