/*
 * Builds the PATCH that edits the account profile. Each setter adds only its own field, so a
 * partial update just skips the setters for the fields it leaves unchanged.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.User2
import okhttp3.Request
import java.io.File

class ProfileUpdateRequest: ApiRequest<User2>(), RequestMarker {
  fun setAvatar(avatar: File) {
    // The avatar file is attached under the avatar name as a file part rather than as a text
    // field.
    addFormFile("avatar", "avatar", avatar)
  }

  fun setGender(gender: String) {
    addFormField("gender", gender)
  }

  fun setNickname(nickname: String) {
    addFormField("nickname", nickname)
  }

  fun setPrimaryCityId(primaryCityId: Long) {
    addFormLong("primary_city_id", primaryCityId)
  }

  fun setPrimaryGradeCode(gradeCode: String) {
    addFormField("primary_grade_code", gradeCode)
  }

  fun setPath() {
    this.endpoint = "/v3/account/profile"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }
}
