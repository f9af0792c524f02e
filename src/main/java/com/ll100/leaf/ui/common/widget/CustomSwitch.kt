/*
 * SwitchCompat subclass that, after the normal drawing, paints the on/off label again in a fixed
 * gray at a position worked out from the thumb bounds. Through reflection it reads SwitchCompat's
 * private text layouts, text paint and thumb drawable, and it calls the private
 * getTargetCheckedState. All lookups use the runtime class's direct superclass, so the private
 * names must exist there. Any reflection failure is caught and printed, leaving only the default
 * drawing.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.SwitchCompat
import android.text.Layout
import android.text.TextPaint
import android.util.AttributeSet

import com.ll100.bang_math.R

import java.lang.reflect.Field

class CustomSwitch : SwitchCompat {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Redraws the switch text over the thumb using SwitchCompat's private state
        try {
            val save = canvas.save()
            val superclass = javaClass.superclass
            val getTargetCheckedState = superclass.getDeclaredMethod("getTargetCheckedState")
            getTargetCheckedState.isAccessible = true
            val mOnLayout = getPrivateField("mOnLayout").get(this) as Layout
            val mOffLayout = getPrivateField("mOffLayout").get(this) as Layout
            val mTextPaint = getPrivateField("mTextPaint").get(this) as TextPaint
            val mThumbDrawable = getPrivateField("mThumbDrawable").get(this) as Drawable
            var isCheck = getTargetCheckedState.invoke(this) as Boolean
            // Checked draws the off layout and unchecked draws the on layout.
            val layout = if (isCheck) mOffLayout else mOnLayout
             val state = drawableState
            mTextPaint.color = ContextCompat.getColor(context, R.color.vip_gray)
            mTextPaint.drawableState = state
            val bounds = mThumbDrawable.bounds
            // Integer math on the thumb's left+right sum. With left 10, right 50 and text width
            // 20: checked gives 60/3-20 = 0, then /2 = 0. Unchecked gives 60*3-20 = 160, then /2 =
            // 80.
            var w = if (isCheck) (bounds.left + bounds.right)/3 - layout.width else (bounds.left + bounds.right)*3 - layout.width
            w = w/2

            // The vertical offset is the thumb height minus the text height, halved at translate.
            // A thumb 40 tall with text 20 tall shifts the text down by 10 from the canvas origin.
            val h = bounds.bottom - bounds.top - layout.height

            canvas.translate(w.toFloat(), (h/2).toFloat())
            layout.draw(canvas)
            canvas.restoreToCount(save)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @Throws(NoSuchFieldException::class)
    private fun getPrivateField(name: String): Field {
        // getDeclaredField searches only that one class, including its non-public fields, and
        // throws NoSuchFieldException when the name is absent.
        val field = javaClass.superclass.getDeclaredField(name)
        field.isAccessible = true
        return field
    }
}
