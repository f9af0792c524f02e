/*
 * Immutable pair of a name and its integer count.
 */
package com.ll100.leaf.model

class NameCount(val name: String, val count: Int): BaseModel()
