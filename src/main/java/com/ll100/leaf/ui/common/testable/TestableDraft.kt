/*
 * A serializable draft that holds question items alongside their answer states.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem
import java.io.Serializable

class TestableDraft: Serializable {
    var questions: MutableList<PaperItem> = ArrayList()
    var answers: MutableList<TestableState> = ArrayList()
}
