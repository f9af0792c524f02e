/*
 * Declares three exam kinds, with no extra data or behaviour.
 */
package com.ll100.leaf.model

enum class ExamType {
  swt, ttt, stt
}
