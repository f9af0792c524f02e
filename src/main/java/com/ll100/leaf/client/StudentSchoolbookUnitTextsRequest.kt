package com.ll100.leaf.client

import com.ll100.leaf.model.Chapter
import com.ll100.leaf.model.Textbook
import okhttp3.Request

/**
 * Lists unit texts of a schoolbook for a student.
 */
class StudentSchoolbookUnitTextsRequest : ListRequest<Chapter>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).build()
  }

  fun setEndpoint() {
    endpoint = "/v3/students/schoolbooks/{schoolbook}/unit_texts"
  }

  fun putSchoolbook(schoolbook: Long) {
    interpolations["schoolbook"] = schoolbook
  }

  /**
   * Each module adds a repeated unit_module_id query parameter (a GET sends no form); an empty list adds none.
   */
  fun putUnitModuleIds(unitModules: List<Textbook>) {
    unitModules.forEach {
      addQueryLong("unit_module_id", it.id)
    }
  }
}
