/*
 * A clickable text span that runs a callback on tap and keeps the link colour of ClickableSpan but
 * draws no underline.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class CallbackClickableSpan(context: Context, private val updateComment: () -> Unit): ClickableSpan() {
    override fun onClick(view: View) {
        updateComment()
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
