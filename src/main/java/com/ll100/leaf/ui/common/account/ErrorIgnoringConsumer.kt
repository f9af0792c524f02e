package com.ll100.leaf.ui.common.account

import e.a.r.d_2

/**
 * Countdown errors are dropped so a failed timer does not crash the screen.
 */
internal val ErrorIgnoringConsumer: d_2<Throwable?> = d_2 { }
