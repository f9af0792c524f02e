/*
 * Shows the seconds left on the SMS button: tick 0 displays 60 and tick 59 displays 1.
 */
package com.ll100.leaf.ui.common.account

import android.annotation.SuppressLint
import android.widget.Button
import io.reactivex.functions.Consumer

internal class CountdownConsumer(private val button: Button) : Consumer<Long> {
    @SuppressLint("SetTextI18n")
    override fun accept(it: Long) {
        button.text = "重新发送(" + (60 - it) + ")"
    }
}
