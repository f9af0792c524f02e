/*
 * Mutable state for one input group: a fixed index, a changeable position, its node and an
 * integer-pair mapping.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.CompositeNode

class InputGroupState(
    val index: Int,
    var position: Int,
    val inputGroupElement: CompositeNode,
    val inputMapping: MutableMap<Int, Pair<Int, Int>> = HashMap()
)
