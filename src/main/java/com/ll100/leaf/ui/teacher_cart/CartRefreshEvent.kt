package com.ll100.leaf.ui.teacher_cart

/**
 * Posted on the EventBus after questions were added to the cart from another screen, so an open
 * cart question list reloads itself.
 */
class CartRefreshEvent
