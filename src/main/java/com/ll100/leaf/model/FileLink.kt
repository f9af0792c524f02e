/*
 * Model holding one URL string, which must be set before it is read.
 */
package com.ll100.leaf.model

class FileLink : BaseModel() {
  lateinit var url: String
}
