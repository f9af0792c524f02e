/*
 * Lets Gson turn Date values into ISO 8601 strings and back, using Joda-Time.
 */
package com.ll100.small_coin.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.util.Date

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class ISO8601JsonAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        // DateTime.parse accepts ISO text with or without milliseconds or an offset; a non-string
        // element or unparsable text throws.
        return DateTime.parse(json.asString).toDate()
    }

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Prints in the yyyy-MM-dd'T'HH:mm:ssZZ form in the default time zone without
        // milliseconds, so a serialize then deserialize round trip loses sub-second precision.
        val dateFormatAsString = ISODateTimeFormat.dateTimeNoMillis().print(src.getTime())
        return JsonPrimitive(dateFormatAsString)
    }
}
