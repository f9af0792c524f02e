/*
 * Collects form fields for a POST that creates homework assignments in a batch for classes and
 * students, and expects a list of Assignment back. Keys ending in [] are repeated once per ID.
 * Keys of the form homeworks_attributes[i] nest each courseware's fields under its position in the
 * list. Dates are formatted to the minute using the device's default time zone.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareRef
import okhttp3.Request
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BatchWorkathonRequest : ListRequest<Assignment>(), RequestMarker {
    fun setAllowDisplayCorrect(allowDisplayCorrect: Boolean) {
        addFormBoolean("allow_display_correct", allowDisplayCorrect)
    }

    fun setClazzIds(clazzIds: List<Long>) {
        for (id in clazzIds) {
            // An empty list adds no clazz_ids[] field at all.
            addFormLong("clazz_ids[]", id)
        }
    }

    fun setHomeworks(coursewareV3Pairs: List<CoursewareRef>) {
        for (i in coursewareV3Pairs.indices) {
            val chapterCourseware = coursewareV3Pairs[i]
            // For example, two refs produce homeworks_attributes[0][courseware_id] and
            // homeworks_attributes[1][courseware_id].
            addFormLong("homeworks_attributes[$i][courseware_id]", chapterCourseware.courseware.id)

            val partition = chapterCourseware.partition
            // A null partition leaves out partition_id for that entry only.
            if (partition != null) {
                addFormLong("homeworks_attributes[$i][partition_id]", partition.id)
            }

            val schoolbookId = chapterCourseware.schoolbookId
            // When schoolbookId is null, the schoolbook_id field is omitted.
            if (schoolbookId != null) {
                addFormLong("homeworks_attributes[$i][schoolbook_id]", schoolbookId)
            }
        }
    }

    fun setDeadlineAt(deadlineAt: Date) {
        // Seconds are dropped; Locale.CHINA fixes the format symbols, not the time zone.
        addFormField("deadline_at", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(deadlineAt))
    }

    fun setExamTime(examTime: Int) {
        // The exam time always goes to entry 0, however many entries setHomeworks added.
        addFormInteger("homeworks_attributes[0][exam_time]", examTime)
    }

    fun setPublishedAt(publishedAt: Date) {
        addFormField("published_at", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(publishedAt))
    }

    fun setRemark(remark: String) {
        addFormField("remark", remark)
    }

    fun setStage(stage: String) {
        addFormField("stage", stage)
    }

    fun setStudentIds(studentIds: List<Long>) {
        for (id in studentIds) {
            // The field is named studentship_ids[], and each ID adds one repeated field.
            addFormLong("studentship_ids[]", id)
        }
    }

    fun setBatchPath(): BatchWorkathonRequest {
        endpoint = "/v3/teachers/batch_workathons"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
