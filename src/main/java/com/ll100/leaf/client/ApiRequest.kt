/*
 * Base class for typed API requests. parseResponse sends successful responses to Gson, which
 * parses them into the concrete subclass's type argument. It sends other responses to
 * handleErrorResponse, which maps HTTP status codes to exceptions with user-facing Chinese
 * messages. handleErrorResponse never returns normally, because every path through it ends in a
 * throw. Some branches attach the response headers or a parsed body, such as a captcha or
 * validation errors, to the exception. Each branch reads the body at most once, either through
 * readBody or directly.
 */
package com.ll100.leaf.client

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.ServerErrorBody
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.utils.TypeArgumentResolver
import okhttp3.Headers
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type
import java.text.ParseException

abstract class ApiRequest<T> : BaseRequest() {
    // Response type taken from the first type argument of the concrete request class
    var responseType: Type = TypeArgumentResolver.getTypeArgumentOf<Any>(this, 0)!!

    /**
     * Branches are checked from top to bottom, so 503 wins over the >= 500 branch, and 402, 403
     * and 412 win over the >= 410 branch. For example, 429 gets the outdated-client message, while
     * 404 reaches the final throw.
     */
    @Throws(IOException::class, ClientRequestException::class)
    protected open fun handleErrorResponse(response: Response): T {
        var headers: HashMap<String, String>
        var bodyText: String? = null

        var headers1: Headers = response.headers()
        headers = parseHeaders(headers1)

        if (response.code() == 402) {
            throw ClientRequestException("无法使用该功能, 请去家长端开通", headers)
        } else if (response.code() == 412) {
            val json = response.body()!!.string()
            // The parsed Captcha travels on the exception for the caller to use.
            val captcha = GsonHelper.fromJson2(json, Captcha::class.java) as Captcha

            throw ClientCaptchaRequiredException("验证码输入有误", headers, captcha)
        } else if (response.code() == 403) {
            throw ClientRequestException("您当前没有权限进行此操作", headers)
        } else if (response.code() == UNPROCESSABLE_ENTITY_CODE) {
            val json = response.body()!!.string()
            // ClientRequestInvalidException takes its message from the first validation error.
            val errors = GsonHelper.fromJson2(json, ValidationErrors::class.java) as ValidationErrors

            headers1 = response.headers()
            headers = parseHeaders(headers1)
            throw ClientRequestInvalidException(errors, headers)
        } else if (response.code() == 503) {
            val responseBody: String
            try {
                responseBody = response.body()?.string() ?: ""
                val serverErrorBody = GsonHelper.fromJson2(responseBody, ServerErrorBody::class.java) as ServerErrorBody
                // This throw is not a JsonParseException, so the catch below does not intercept
                // it. A null reason falls back to the generic server message.
                throw ClientRequestException(serverErrorBody.reason ?: "服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
            } catch (e: JsonParseException) {
                throw ClientRequestException("服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
            }

        } else if (response.code() >= 500) {
            throw ClientRequestException("服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
        } else if (response.code() >= 410) {
            throw ClientRequestException("客户端版本过期, 请重新下载客户端.")
        } else if (response.code() == 409) {
            throw ClientRequestException("请不要重复提交数据, 请退出刷新.")
        } else if (response.code() == 401) {
            throw ClientUnauthorizedException("客户端认证失败, 请重新登陆.")
        } else if (response.code() == 400) {
            val responseBody: String
            // Only bodies whose content type mentions json, such as application/json, are
            // inspected; other bodies go to the final throw.
            val textJson = response.header("content-type")
            // A JSON body with error "invalid_grant" means the login is no longer valid
            if (textJson != null && textJson.contains("json")) {
                try {
                    responseBody = readBody(response)
                    // The text is kept for the log line, because readBody has already consumed and
                    // closed the body.
                    bodyText = responseBody
                    val gson = Gson()
                    val valueBody = gson.fromJson<JsonObject>(responseBody, JsonObject::class.java)
                    val errorType = valueBody.get("error")
                    // A missing "error" key makes get return null, which falls through to the
                    // generic exception.
                    if (errorType != null && errorType.asString == "invalid_grant") {
                        throw ClientUnauthorizedException("客户端认证失败, 请重新登陆.")
                    }
                } catch (e: JsonParseException) {
                    throw ClientRequestException("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.")
                }

            }
        }
        // A body already consumed by readBody is reused here, since a second string() read
        // fails.
        Log.i("Response Code: " + response.code(), "Response Body: " + (bodyText ?: response.body()?.string() ?: null))
        // Every status not matched above ends here; for example, 404 yields a message containing
        // 错误码: 404.
        throw ClientRequestException("接收数据失败, " + "错误码: " + response.code() + ", 请稍后重试. 如未解决请检查客户端版本.")
    }

    /**
     * isSuccessful covers status codes from 200 to 299.
     */
    @Throws(IOException::class, ClientRequestException::class, ParseException::class)
    open fun parseResponse(response: Response): T {
        if (response.isSuccessful) {
            return parseSuccessBody(response)
        } else {
            return handleErrorResponse(response)
        }
    }

    @Throws(IOException::class, ClientRequestException::class, ParseException::class)
    protected open fun parseSuccessBody(response: Response): T {
        val json = readBody(response)
        // This is an unchecked cast; Gson builds whatever type responseType names.
        return GsonHelper.fromJson2(json, responseType) as T
    }

    @Throws(IOException::class)
    fun readBody(response: Response): String {
        try {
            val json = response.body()?.string()
            // A missing body becomes an empty string, and the finally block closes the body so it
            // cannot be read a second time.
            return if (json != null) json else ""
        } finally {
            response.body()?.close()
        }
    }
}
