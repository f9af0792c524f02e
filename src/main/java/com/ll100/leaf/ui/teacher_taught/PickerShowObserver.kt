/*
 * Adapts an options picker into an RxJava Consumer that shows the picker whenever any value
 * arrives, ignoring the value.
 */
package com.ll100.leaf.ui.teacher_taught

import com.bigkoo.pickerview.view.OptionsPickerView
import io.reactivex.functions.Consumer

internal class PickerShowObserver<T>(private val pickerView: OptionsPickerView<T>) : Consumer<Any> {

    override fun accept(o: Any) {
      pickerView.show()
    }
}
