package com.ll100.leaf.client

/**
 * Unchecked, unlike LeafException, so it passes through code that does not declare it.
 */
class RetryLaterException(detailMessage: String?) : RuntimeException(detailMessage)
