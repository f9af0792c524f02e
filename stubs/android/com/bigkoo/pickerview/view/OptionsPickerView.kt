// Stand-in for Android-PickerView (not served by any registry this build uses): the members this app calls.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder

/**
 * A bottom dialog with up to three columns to pick from, a cancel button and a submit button;
 * submit hands the chosen position of each column to the builder's listener. Columns given no
 * items are hidden and report position 0.
 */
class OptionsPickerView<T> internal constructor(private val builder: OptionsPickerBuilder) {

    private val selected = builder.selectedOptions.copyOf()
    private var linked = false
    private var items1: List<T> = emptyList()
    private var linked2: List<List<T>>? = null
    private var linked3: List<List<List<T>>>? = null
    private var plain2: List<T>? = null
    private var plain3: List<T>? = null

    private var dialog: Dialog? = null
    private lateinit var wheels: Array<NumberPicker>

    fun setPicker(options1: List<T>) {
        setPicker(options1, null, null)
    }

    /** Columns that depend on each other: column 2 lists options2[position 1], and so on. */
    fun setPicker(options1: List<T>, options2: List<List<T>>?, options3: List<List<List<T>>>?) {
        linked = true
        items1 = options1
        linked2 = options2
        linked3 = options3
    }

    /** Columns that do not depend on each other. */
    fun setNPicker(options1: List<T>, options2: List<T>?, options3: List<T>?) {
        linked = false
        items1 = options1
        plain2 = options2
        plain3 = options3
    }

    fun show() {
        val shown = dialog ?: createDialog().also { dialog = it }
        refreshColumns(0)
        shown.show()
        shown.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun itemsOf(column: Int): List<T>? = when (column) {
        0 -> items1
        1 -> if (linked) linked2?.getOrNull(selected[0]) else plain2
        else -> if (linked) linked3?.getOrNull(selected[0])?.getOrNull(selected[1]) else plain3
    }

    private fun refreshColumns(from: Int) {
        for (column in from until wheels.size) {
            val wheel = wheels[column]
            val items = itemsOf(column)
            if (items.isNullOrEmpty()) {
                wheel.visibility = View.GONE
                selected[column] = 0
                continue
            }
            wheel.visibility = View.VISIBLE
            wheel.displayedValues = null
            wheel.minValue = 0
            wheel.maxValue = items.size - 1
            wheel.displayedValues = Array(items.size) { items[it]?.toString() ?: "" }
            wheel.wrapSelectorWheel = builder.cyclic[column]
            selected[column] = selected[column].coerceIn(0, items.size - 1)
            wheel.value = selected[column]
        }
    }

    private fun createDialog(): Dialog {
        val context = builder.context
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val padding = dp(16f)
        val cancel = TextView(context).apply {
            text = builder.cancelText
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            builder.cancelColor?.let { setTextColor(it) }
            setPadding(padding, padding / 2, padding, padding / 2)
            setOnClickListener { dialog.dismiss() }
        }
        val submit = TextView(context).apply {
            text = builder.submitText
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            builder.submitColor?.let { setTextColor(it) }
            setPadding(padding, padding / 2, padding, padding / 2)
            setOnClickListener { view ->
                dialog.dismiss()
                builder.listener.onOptionsSelect(selected[0], selected[1], selected[2], view)
            }
        }
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(cancel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            addView(submit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        wheels = Array(3) { column ->
            NumberPicker(context).apply {
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                setOnValueChangedListener { _, _, newValue ->
                    selected[column] = newValue
                    if (linked) {
                        refreshColumns(column + 1)
                    }
                }
            }
        }
        val columns = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            for (wheel in wheels) {
                addView(wheel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(columns, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable)
        dialog.window?.setGravity(Gravity.BOTTOM)
        return dialog
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, builder.context.resources.displayMetrics).toInt()
}
