// Stand-in for Android-PickerView (not served by any registry this build uses): the members this app calls.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

/** Collects the options of an options picker; each setter returns this builder for chaining. */
class OptionsPickerBuilder(context: Context, listener: OnOptionsSelectListener) {

    internal val context: Context = context
    internal val listener: OnOptionsSelectListener = listener
    internal var outSideCancelable = true
    internal var cancelText = "取消"
    internal var submitText = "确定"
    internal var cancelColor: Int? = null
    internal var submitColor: Int? = null
    internal val selectedOptions = intArrayOf(0, 0, 0)
    internal val cyclic = booleanArrayOf(false, false, false)

    fun setOutSideCancelable(cancelable: Boolean): OptionsPickerBuilder {
        outSideCancelable = cancelable
        return this
    }

    fun setCancelText(text: String): OptionsPickerBuilder {
        cancelText = text
        return this
    }

    fun setSubmitText(text: String): OptionsPickerBuilder {
        submitText = text
        return this
    }

    fun setCancelColor(color: Int): OptionsPickerBuilder {
        cancelColor = color
        return this
    }

    fun setSubmitColor(color: Int): OptionsPickerBuilder {
        submitColor = color
        return this
    }

    /** The positions selected when the picker first opens. */
    fun setSelectOptions(option1: Int): OptionsPickerBuilder {
        selectedOptions[0] = option1
        return this
    }

    fun setSelectOptions(option1: Int, option2: Int): OptionsPickerBuilder {
        selectedOptions[0] = option1
        selectedOptions[1] = option2
        return this
    }

    /** Whether each column wraps around at its ends. */
    fun setCyclic(cyclic1: Boolean, cyclic2: Boolean, cyclic3: Boolean): OptionsPickerBuilder {
        cyclic[0] = cyclic1
        cyclic[1] = cyclic2
        cyclic[2] = cyclic3
        return this
    }

    fun <T> build(): OptionsPickerView<T> = OptionsPickerView(this)
}
