/*
 * Builds a POST that asks for redo quizzes drawn from a subject's errorbag and answers with a
 * QuizGeneration. The subject fills {subject}, and every filter goes into the query string rather
 * than the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HeadingItem
import com.ll100.leaf.model.QuizGeneration
import okhttp3.Request

class ErrorbagRedoQuizzesRequest : ApiRequest<QuizGeneration>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
	}

	fun setPath() {
		endpoint = "/v3/students/errorbag/{subject}/redo_quizzes"
	}

	fun setSubject(subject: Long) {
		interpolations["subject"] = subject
	}

	/**
	 * A null heading adds nothing; otherwise heading_id and heading_type are always sent together.
	 */
	fun setHeading(heading: HeadingItem?) {
		if (heading !== null) {
			addQueryParameter("heading_id", heading.id.toString())
			addQueryParameter("heading_type", heading.headingType())
		}
	}

	fun setSemesterId(semesterId: Long?) {
		addQueryLong("semester_id", semesterId)
	}

	/**
	 * Each id becomes its own repeated parameter, so [4, 9] yields unit_ids[]=4&unit_ids[]=9; an
	 * empty list adds none.
	 */
	fun setUnitIds(unitIds: List<Long>) {
		for (unitId in unitIds) {
			addQueryParameter("unit_ids[]", unitId.toString())
		}
	}

	fun setCoursewareIds(coursewareIds: List<Long>) {
		for (coursewareId in coursewareIds) {
			addQueryParameter("courseware_ids[]", coursewareId.toString())
		}
	}

	/**
	 * Category ids use the same one-parameter-per-id form, under question_category_ids[].
	 */
	fun setCategoryIds(categoryIds: List<Long>) {
		for (categoryId in categoryIds) {
			addQueryParameter("question_category_ids[]", categoryId.toString())
		}
	}
}
