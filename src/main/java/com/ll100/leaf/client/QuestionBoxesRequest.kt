/*
 * Queries the teacher question box storehouse with a GET built from optional query filters. A null
 * filter argument adds no parameter, and so does an empty list. The response is read as a JSON
 * array of QuestionInterpretation. It is wrapped in Rows together with the
 * x-pagination-last-row-id header value, or with an empty string when that header is missing.
 */
package com.ll100.leaf.client

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Rows
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.ArrayList

class QuestionBoxesRequest : ApiRequest<Rows<QuestionInterpretation>>(), RequestMarker {
    /**
     * A TypeToken subclass keeps the generic element type available at runtime, which Gson needs
     * to build an ArrayList of QuestionInterpretation.
     */
    protected class QuestionBoxesTypeToken : TypeToken<ArrayList<QuestionInterpretation>>()

    fun setBeforeRowId(beforeRowId: String?) { if (beforeRowId != null) addQueryParameter("before_row_id", beforeRowId) }
    fun setCategoryId(categoryId: Long?) { if (categoryId != null) addQueryLong("question[category_id]", categoryId) }
    fun setCourseware(courseware: Courseware?) { if (courseware != null) addQueryLong("courseware[id]", courseware.id) }
    /**
     * Adds question[knowledge_id] once per point, so the key repeats without a [] suffix, unlike
     * courseware[tag_list][].
     */
    fun setKnowledgeIds(knowledges: List<KnowledgePoint>) { if (knowledges.isNotEmpty()) knowledges.forEach { kp -> addQueryLong("question[knowledge_id]", kp.id) } }
    fun setLimit(limit: Int) { addQueryParameter("limit", limit.toString()) }
    fun setPrimary(primary: Boolean) { addQueryBoolean("question[primary]", primary) }
    fun setSchoolbookId(schoolbookId: Long) { addQueryLong("textbook[schoolbook_id]", schoolbookId) }
    fun setTagList(tagList: List<String>?) { if (tagList != null) tagList.forEach { tag -> addQueryParameter("courseware[tag_list][]", tag) } }

    fun setQuestionBoxesPath() { endpoint = "/v3/teachers/storehouse/question_boxes" }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    @Throws(IOException::class)
    override fun parseResponse(response: Response): Rows<QuestionInterpretation> {
        val body = readBody(response)
        val type = QuestionBoxesTypeToken().type
        val rows = GsonHelper.fromJson2(body, type) as ArrayList<QuestionInterpretation>
        return Rows(response.header("x-pagination-last-row-id", ""), rows)
    }
}
