/*
 * Converts java.util.Date to and from ISO 8601 text for Gson using Joda-Time.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.util.Date

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class ISO8601JsonAdapter() : JsonSerializer<Date>, JsonDeserializer<Date> {
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
    // DateTime.parse reads the ISO text, including any offset, and the result becomes a Date at
    // the same instant.
    return DateTime.parse(json.asString).toDate()
  }

  override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    // The printed text drops milliseconds and uses the default time zone's offset, so a round trip
    // loses sub-second precision.
    val dateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()
    return JsonPrimitive(dateTimeFormatter.print(src.time))
  }
}
