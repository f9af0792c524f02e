/*
 * Interface for handing a freshly loaded list of courseware references back to whoever requested
 * it.
 */
package com.ll100.leaf.ui.teacher_workout

import com.ll100.leaf.model.CoursewareRef

interface ClazzesCallback {
    fun onClazzesLoaded(valueList: ArrayList<CoursewareRef>)
}
