/*
 * Stop condition for startInterval: it is true once the whole seconds left are zero or less.
 */
package com.ll100.leaf.utils

import io.reactivex.functions.Predicate

internal object ZeroPredicate : Predicate<Int> {
  override fun test(it: Int) = it <= 0
}
