/*
 * An open Node subtype that adds nothing of its own.
 */
package com.ll100.leaf.model

open class PlainRecord : Node()
