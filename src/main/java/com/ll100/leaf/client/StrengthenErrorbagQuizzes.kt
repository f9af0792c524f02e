/*
 * Builds a POST that asks for strengthening quizzes from a student's error bag for one subject.
 * All filters go into the query string, not the form body, and the subject id fills the {subject}
 * slot of the endpoint set by resolvePath.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HeadingItem
import com.ll100.leaf.model.QuizGeneration
import okhttp3.Request

class StrengthenErrorbagQuizzes : ApiRequest<QuizGeneration>(), RequestMarker {
  
/**
 * Each id adds its own question_category_ids[] entry, so [3, 5] sends the key twice; an empty list
 * adds nothing.
 */
fun setQuestionCategoryIds(categoryIds: List<Long>) {
  for (questioncategoryid in categoryIds) {
    this.addQueryParameter("question_category_ids[]", questioncategoryid.toString())
  }
}

fun setCoursewareIds(coursewareIds: List<Long>) {
  for (coursewareid in coursewareIds) {
    this.addQueryParameter("courseware_ids[]", coursewareid.toString())
  }
}
/**
 * Heading id and heading type are added together or not at all, so a null heading leaves out both.
 */
fun setHeading(heading: HeadingItem?) {
  if (heading != null) {
    this.addQueryParameter("heading_id", heading.id.toString())
    this.addQueryParameter("heading_type", heading.headingType())
  }
}
fun setSemesterId(semesterId: Long?) {
  if (semesterId != null) {
    this.addQueryLong("semester_id", semesterId)
  }
}

fun setUnitIds(unitIds: List<Long>) {
  for (unitid in unitIds) {
    this.addQueryParameter("unit_ids[]", unitid.toString())
  }
}
fun setSubject(value: Long) {
  interpolations["subject"] = value
}

  fun resolvePath() {
    endpoint = "/v3/students/errorbag/{subject}/strengthen_quizzes"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

}
