/*
 * Pairs a notice with whether this receipt has been read.
 */
package com.ll100.leaf.model

class NoticeReceipt : BaseModel() {
  lateinit var noticeHead: Notice
  var readed: Boolean = false
}
