/*
 * Holds the URL of one attached file as a model object.
 */
package com.ll100.leaf.model

class FileAttachment : BaseModel() {

  lateinit var fileUrl: String

}
