package com.ll100.leaf.model

/**
 * Mutable holder that lets a callee hand a value back to its caller; value stays null until set.
 */
class ValueBox<T>(var value: T? = null)
