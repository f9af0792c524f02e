package com.ll100.leaf.utils

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView

/**
 * Soft keyboard helpers for form fields; BaseActivity.hideKeyboard is the other half.
 */
object InputUtils {

    /**
     * Focuses the field and opens the soft keyboard on it.
     */
    fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val inputMethodManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Scrolls the nearest scrolling parent so the field's top edge is at the top of the visible
     * area, then opens the keyboard on it, so the keyboard does not cover the field.
     */
    fun scrollToViewTop(editText: EditText) {
        var parent = editText.parent
        while (parent is View) {
            if (parent is ScrollView || parent is NestedScrollView) {
                val rect = Rect()
                editText.getDrawingRect(rect)
                (parent as ViewGroup).offsetDescendantRectToMyCoords(editText, rect)
                parent.scrollTo(0, rect.top)
                break
            }
            parent = parent.parent
        }
        showKeyboard(editText)
    }
}
