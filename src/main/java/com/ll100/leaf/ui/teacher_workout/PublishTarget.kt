/*
 * Holds one class chosen for publishing, with the students picked in it and an optional group.
 */
package com.ll100.leaf.ui.teacher_workout

import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.Group
import com.ll100.leaf.model.TeachershipInfo

class PublishTarget(var teachershipInfo: TeachershipInfo,
                    var studentships: List<ClazzStudent>,
                    var group: Group?) : BaseModel() {
}
