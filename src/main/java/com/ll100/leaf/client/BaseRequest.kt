/*
 * Collects everything a request subclass sets before an OkHttp Request is built: an endpoint
 * template with placeholder values, plus ordered lists of query parameters, headers, form fields
 * and file parts. Subclasses fill these through the add and set methods. Their buildRequest then
 * calls buildRequestBuilder for the URL and headers, and buildRequestBody when the HTTP method
 * takes a body. The body is URL-encoded form data until a file is added; after that, every field
 * goes as multipart.
 */
package com.ll100.leaf.client

import android.webkit.MimeTypeMap
import com.damnhandy.uri.template.UriTemplate
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import java.io.File
import java.util.LinkedList

abstract class BaseRequest {

    /**
     * Must be assigned, normally by a subclass endpoint method, before buildUrl reads it, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var endpoint: String

    val interpolations: MutableMap<String, Any> = HashMap()

    /**
     * These are pair lists rather than maps, so a name can repeat and insertion order is kept, as
     * the repeated question id parameters need.
     */
    private val queryParams: MutableList<Pair<String, String>> = LinkedList()
    private val headers: MutableList<Pair<String, String>> = LinkedList()
    private val formFields: MutableList<Pair<String, String>> = LinkedList()
    private val multipartParts: MutableList<Pair<String, Pair<String, RequestBody>>> = LinkedList()

    abstract fun buildRequest(baseUrl: String): Request

    val extras: MutableMap<String, Any> = HashMap()

    /**
     * Every request starts with Accept: application/json; calling setHeader with that name
     * replaces it instead of adding a second one.
     */
    init {
        this.headers.add("Accept" to "application/json")
    }

    private fun buildFormBody(): FormBody {
        val formBodyBuilder = FormBody.Builder()
        this.formFields.forEach { field ->
            formBodyBuilder.add(field.first, field.second)
        }
        return formBodyBuilder.build()
    }

    private fun buildMultipartBodyBuilder(): MultipartBody.Builder {
        val multipartBodyBuilder = MultipartBody.Builder()
        this.formFields.forEach { field ->
            multipartBodyBuilder.addFormDataPart(field.first, field.second)
        }
        this.multipartParts.forEach { part ->
            multipartBodyBuilder.addFormDataPart(part.first, part.second.first, part.second.second)
        }
        return multipartBodyBuilder
    }

    // Expands URI template placeholders; an absolute endpoint is used without the base URL.
    private fun buildUrl(baseUrl: String): String {
        var url = endpoint
        // Expansion runs only when a brace is present; e.g. /v3/teachers/clazzes/{clazz}/notices
        // with clazz 12 becomes /v3/teachers/clazzes/12/notices, and baseUrl is then prefixed
        // below.
        if (url.contains("{")) {
            url = UriTemplate.fromTemplate(url).set(interpolations).expand()
        }
        if (url.contains("://")) {
            return url
        }
        return baseUrl + url
    }

    /**
     * Form-encoded whenever no file was added, even with no fields at all (an empty form); after
     * addFormFile, fields and files all go as multipart.
     */
    protected fun buildRequestBody(): RequestBody {
        if (this.multipartParts.isEmpty()) {
            return buildFormBody()
        }
        return buildMultipartBodyBuilder().build()
    }

    protected fun buildRequestBuilder(baseUrl: String): Request.Builder {
        val builder = HttpUrl.parse(buildUrl(baseUrl))?.newBuilder()
        queryParams.forEach { pair ->
            builder?.addQueryParameter(pair.first, pair.second)
        }
        val requestBuilder = Request.Builder().url(builder?.build().toString())

        if (headers.isNotEmpty()) {
            headers.forEach { requestBuilder.addHeader(it.first, it.second) }
        }
        return requestBuilder
    }

    /**
     * True is sent as 1 and false as 0; null throws NullPointerException rather than being
     * skipped.
     */
    protected fun addQueryBoolean(name: String, b: Boolean?) {
        if (b == null) {
            throw NullPointerException()
        } else if (b) {
            addQueryParameter(name, "1")
            return
        } else {
            addQueryParameter(name, "0")
            return
        }
    }

    protected fun addQueryInteger(name: String, b: Int?) {
        addQueryParameter(name, b.toString())
    }

    protected fun addQueryLong(name: String, b: Long?) {
        addQueryParameter(name, b?.toString())
    }

    /**
     * Null becomes an empty string, so the parameter is still sent, with no value.
     */
    protected fun addQueryParameter(name: String, s: String?) {
        this.queryParams.add(Pair(name, s ?: ""))
    }

    fun addFormBoolean(name: String, b: Boolean?) {
        if (b == null) {
            throw NullPointerException()
        } else if (b) {
            addFormField(name, "1")
            return
        } else {
            addFormField(name, "0")
            return
        }
    }

    fun addFormDateTime(name: String, dateTime: DateTime) {
        addFormField(name, ISODateTimeFormat.dateTime().print(dateTime))
    }

    fun addFormDouble(name: String, b: Double?) {
        addFormField(name, b.toString())
    }

    /**
     * The MIME type comes from the lowercased path extension, and an extension with no known type
     * throws NullPointerException; e.g. basename avatar and file photo.png give filename
     * avatar.png sent as image/png.
     */
    fun addFormFile(name: String, basename: String, file: File) {
        val suffix = MimeTypeMap.getFileExtensionFromUrl(file.absolutePath).toLowerCase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix) ?: throw NullPointerException()
        val contentType = MediaType.parse(mime)
        val body = RequestBody.create(contentType, file)
        val filename = "$basename.$suffix"
        this.multipartParts.add(Pair(name, Pair(filename, body)))
    }

    fun addFormInteger(name: String, b: Int?) {
        addFormField(name, b.toString())
    }

    fun addFormLong(name: String, b: Long?) {
        addFormField(name, b.toString())
    }

    fun addFormField(name: String, s: String?) {
        this.formFields.add(Pair(name, s ?: ""))
    }

    /**
     * Keys are lowercased so lookups do not depend on the server's casing; for a repeated header
     * the value is whatever Headers.get returns.
     */
    protected fun parseHeaders(headers: Headers): HashMap<String, String> {
        val map = HashMap<String, String>()
        headers.names().forEach { key ->
            map[key.toLowerCase()] = headers.get(key) ?: ""
        }
        return map
    }

    /**
     * Replaces the first header whose name matches exactly, case included, or else appends one;
     * null is stored as an empty value.
     */
    fun setHeader(name: String, value: String?) {
        val index = this.headers.indexOfFirst { it.first == name }
        if (index != -1) {
            this.headers[index] = Pair(name, value ?: "")
        } else {
            this.headers.add(Pair(name, value ?: ""))
        }
    }

    companion object {
        val UNPROCESSABLE_ENTITY_CODE = 422
    }
}
