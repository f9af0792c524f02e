/*
 * Builds a PATCH that resets a student's password within a class and expects an Account back. Each
 * setter returns this, so the clazz, student and path calls can chain.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account
import okhttp3.Request

class StudentResetPasswordRequest : ApiRequest<Account>(), RequestMarker {

    fun setClazzId(clazzId: Long): StudentResetPasswordRequest {
        interpolations["clazz"] = clazzId
        return this
    }

    fun setStudentId(studentId: Long): StudentResetPasswordRequest {
        interpolations["student"] = studentId
        return this
    }

    fun setResetPasswordPath(): StudentResetPasswordRequest {
        endpoint = "/v3/teachers/clazzes/{clazz}/students/{student}/reset_password"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
