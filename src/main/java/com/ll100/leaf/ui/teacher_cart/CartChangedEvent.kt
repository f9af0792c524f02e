package com.ll100.leaf.ui.teacher_cart

/**
 * Posted on the EventBus whenever the set of questions in the cart changes (added, removed or
 * cleared), so the cart badges re-read the count from the session.
 */
class CartChangedEvent
