/*
 * A LeafException with a fixed message, for a submission refused because answering started on
 * another device.
 */
package com.ll100.leaf.client

open class AnswerSheetTokenInvalidException :
    LeafException("提交失败，已在其他设备开始答题，请使用该设备完成")
