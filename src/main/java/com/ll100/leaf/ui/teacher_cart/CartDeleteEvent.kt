package com.ll100.leaf.ui.teacher_cart

/**
 * Posted on the EventBus after a composed test paper was deleted or the cart was turned into a
 * paper, so paper lists can reload.
 */
class CartDeleteEvent
