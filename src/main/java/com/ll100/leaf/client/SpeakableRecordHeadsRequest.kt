/*
 * Lists the record heads of one speakable text with a GET. setSpeakableTextId fills the
 * {speakable_text} placeholder in the endpoint set by setRecordHeadsPath.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerRecord2
import okhttp3.Request

class SpeakableRecordHeadsRequest : ListRequest<AnswerRecord2>(), RequestMarker {
    fun setSpeakableTextId(speakableTextId: Long) {
        interpolations["speakable_text"] = speakableTextId
    }

    fun setRecordHeadsPath() {
        endpoint = "/v3/students/speakable_texts/{speakable_text}/speakable_record_heads";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
