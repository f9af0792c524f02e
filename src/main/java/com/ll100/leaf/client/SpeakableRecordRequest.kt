/*
 * Fetches one record of a speakable text with a GET. Both ids fill their placeholders in the
 * endpoint, so setSpeakableTextId, setSpeakableRecordId and setRecordPath are all needed before
 * building.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeakableRecord
import okhttp3.Request

class SpeakableRecordRequest : ApiRequest<SpeakableRecord>(), RequestMarker {
    fun setSpeakableTextId(speakableTextId: Long) {
        interpolations["speakable_text"] = speakableTextId
    }

    fun setSpeakableRecordId(speakableRecordId: Long) {
        interpolations["speakable_record"] = speakableRecordId
    }

    fun setRecordPath() {
        endpoint = "/v3/students/speakable_texts/{speakable_text}/records/{speakable_record}";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
