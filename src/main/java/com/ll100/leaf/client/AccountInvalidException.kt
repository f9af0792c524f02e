/*
 * Signals an invalid account as a LeafException carrying the given message.
 */
package com.ll100.leaf.client

open class AccountInvalidException(detailMessage: String) : LeafException(detailMessage)
