/*
 * Fetches a student's submitted record for a speakable text and wraps it in a
 * SpeakableRecordHolder. A record that does not exist is then a normal empty result rather than a
 * failure.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.SpeakableRecordHolder
import com.ll100.leaf.utils.GsonHelper
import java.io.IOException
import java.text.ParseException
import okhttp3.Request
import okhttp3.Response

class SpeakableTextSubmittedRecordRequest : ApiRequest<SpeakableRecordHolder>(), RequestMarker {
	@Throws(ClientRequestException::class, IOException::class, ParseException::class)
	override fun parseResponse(response: Response): SpeakableRecordHolder {
		// A 404 gives a holder with null. A success body is parsed from JSON into SpeakableRecord.
		val result = if (response.code() == 404) {
			SpeakableRecordHolder(null)
		} else if (response.isSuccessful) {
			val g = GsonHelper.fromJson2<SpeakableRecord>(readBody(response), SpeakableRecord::class.java)
			SpeakableRecordHolder(g)
		} else {
			// Any other status is left to the inherited parseResponse; this return exits the
			// method directly instead of assigning result.
			return super.parseResponse(response)
		}

		return result
	}

	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).get().build()
	}

	fun setPath() {
		endpoint = "/v3/students/speakable_texts/{speakable_text}/records/submitted"
	}

	fun setSpeakableText(speakableText: Long) {
		interpolations["speakable_text"] = speakableText
	}
}
