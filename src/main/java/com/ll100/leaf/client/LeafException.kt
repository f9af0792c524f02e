/*
 * Base of the request and account exceptions; it holds only a message.
 */
package com.ll100.leaf.client

open class LeafException(detailMessage: String) : Exception(detailMessage)
