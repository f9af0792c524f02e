/*
 * Converts BigDecimal values to and from JSON for Gson, and always writes them as strings rather
 * than JSON numbers.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type
import java.math.BigDecimal

class BigDecimalJsonAdapter() : JsonSerializer<BigDecimal>, JsonDeserializer<BigDecimal> {
  override fun deserialize(
    json: JsonElement,
    typeOfT: Type,
    context: JsonDeserializationContext
  ): BigDecimal {
    try {
      // json.asString is used for both a JSON string and a JSON number, so "1.50" and 1.50 both
      // parse into a BigDecimal.
      return BigDecimal(json.asString)
    } catch (e: IllegalArgumentException) {
      // NumberFormatException is an IllegalArgumentException, so malformed text such as "abc"
      // reaches Gson as a JsonSyntaxException whose message is the bad text.
      throw JsonSyntaxException(json.asString, e)
    }
  }

  override fun serialize(
    src: BigDecimal,
    typeOfSrc: Type,
    context: JsonSerializationContext
  ): JsonElement {
    // BigDecimal.toString can use exponent notation, so a value built from "1E+3" is written back
    // as "1E+3".
    return JsonPrimitive(src.toString())
  }
}
