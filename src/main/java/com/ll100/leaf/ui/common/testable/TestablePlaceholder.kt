package com.ll100.leaf.ui.common.testable

/**
 * Empty marker class with no members.
 */
class TestablePlaceholder
