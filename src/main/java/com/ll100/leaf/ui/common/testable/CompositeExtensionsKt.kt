package com.ll100.leaf.ui.common.testable

import e.a.q.a
import e.a.q.b_2

/**
 * Adds this handle to the composite so it can be cleaned up together with the others.
 */
fun b_2.addToComposite(composite: a) {
    composite.b(this)
}
