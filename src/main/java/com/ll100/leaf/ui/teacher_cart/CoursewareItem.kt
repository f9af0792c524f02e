/*
 * Wraps a courseware as a selectable list item with a fixed view-type constant, which
 * coursewareType exposes. render sets only the title to the courseware name and leaves the check
 * image as it is.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Mappable

class CoursewareItem(val courseware: Courseware, override var isSelected: Boolean) : SelectableItem, Mappable {
    override fun getItemType(): Int {
        return COURSEWARE
    }

    companion object {
        private const val COURSEWARE = 104

        val coursewareType: Int
            get() = COURSEWARE
    }

    override fun render(title: TextView, check: ImageView) {
        title.text = courseware.name
    }
}
