/*
 * Queries a class's question statistic records with optional filters. It returns one page of rows
 * together with a row id for paging. Most setters return the request itself so filters can be
 * chained, but setSemesterId returns nothing and cannot sit mid-chain. Filters left null or empty
 * add no parameter. parseResponse reads a JSON array of statistics and pairs it with the
 * x-pagination-last-row-id header in a Rows value.
 */
package com.ll100.leaf.client

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.Rows
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.utils.GsonHelper
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.Response

internal class QuestionStatRecordRequest2 : ApiRequest<Rows<QuestionStatistic>>(), RequestMarker {
    fun filterByCategory(category: QuestionCategory?): QuestionStatRecordRequest2 {
        if (category != null) {
            addQueryLong("question[category_id]", category.id)
        }
        return this
    }

    fun filterByKnowledge(knowledge: KnowledgePoint?): QuestionStatRecordRequest2 {
        if (knowledge != null) {
            addQueryLong("question[knowledge_id]", knowledge.id)
        }
        return this
    }

    /**
     * The row id is sent as before_row_id. A null id adds nothing, leaving the query without a row
     * bound.
     */
    fun filterByBeforeRowId(beforeRowId: String?): QuestionStatRecordRequest2 {
        if (beforeRowId != null) {
            addQueryParameter("before_row_id", beforeRowId);
        }
        return this
    }


    fun filterBySchoolbook(schoolbook: Schoolbook?): QuestionStatRecordRequest2 {
        if (schoolbook != null) {
            addQueryLong("schoolbook_id", schoolbook.id)
        }
        return this
    }

    fun setSemesterId(semesterId: Long?) {
        addQueryLong("semester_id", semesterId);
    }

    fun setSort(sort: String): QuestionStatRecordRequest2 {
        addQueryParameter("sort", sort);
        return this
    }

    /**
     * A courseware takes precedence over its category. With both set, only courseware[id] is sent.
     * A category alone sends courseware[textbook_id] with the category's id. With both null,
     * nothing is sent.
     */
    fun filterByCourseware(
        coursewareCategory: CoursewareCategory?,
        courseware: Courseware?
    ): QuestionStatRecordRequest2 {
        if (coursewareCategory != null && courseware == null) {
            addQueryLong("courseware[textbook_id]", coursewareCategory.id)
        } else if (courseware != null) {
            addQueryLong("courseware[id]", courseware.id)
        }
        return this
    }

    fun filterBySinceDays(time: String): QuestionStatRecordRequest2 {
        if (time.isNotEmpty()) {
            addQueryParameter("since_num_days_ago", time)
        }
        return this
    }

    /**
     * This follows the same precedence as filterByCourseware: a unit's tagList wins over the
     * textbook's unitTagList. Each tag becomes a repeated courseware[tag_list][] parameter, so
     * tags a and b give two entries.
     */
    fun filterByTagList(
        textbook: Textbook?,
        unit: Unit2?
    ): QuestionStatRecordRequest2 {
        if (textbook != null && unit == null) {
            for (tag in textbook.unitTagList) {
                addQueryParameter("courseware[tag_list][]", tag);
            }
        } else if (unit != null) {
            for (tag in unit.tagList) {
                addQueryParameter("courseware[tag_list][]", tag);
            }
        }
        return this
    }

    /**
     * The percent is passed through as text under clazz_wrong_percent_gteq. An empty string leaves
     * it out, as filterBySinceDays does for its value.
     */
    fun filterByWrongPercent(wrongPercent: String): QuestionStatRecordRequest2 {

        if (wrongPercent.isNotEmpty()) {
            addQueryParameter("clazz_wrong_percent_gteq", wrongPercent)
        }
        return this
    }

    fun setLimit(limit: Int): QuestionStatRecordRequest2 {
        addQueryParameter("limit", limit.toString())
        return this
    }

    fun setClazz(clazz: UserProfile): QuestionStatRecordRequest2 {
        interpolations["clazz"] = clazz.id;
        return this
    }

    fun setStatPath(): QuestionStatRecordRequest2 {
        endpoint = "/v3/teachers/{clazz}/question_stat_records";
        return this
    }

    override fun parseResponse(response: Response): Rows<QuestionStatistic> {
        val body = readBody(response)
        var t: Type = object : TypeToken<ArrayList<QuestionStatistic?>?>() {
        }.type
        var list = GsonHelper.fromJson2(body, t) as ArrayList<QuestionStatistic>
        // When the pagination header is absent, the row id is the empty string.
        val rows = Rows(response.header("x-pagination-last-row-id", ""), list)
        return rows
    }

    override fun buildRequest(baseUrl: String): Request {
        // No HTTP method is chosen here. Unlike the other requests, the builder goes straight to
        // build().
        var requestBuilder = buildRequestBuilder(baseUrl)
        return requestBuilder.build()
    }
}
