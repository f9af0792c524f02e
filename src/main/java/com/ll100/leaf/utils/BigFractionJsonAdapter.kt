/*
 * Lets Gson read BigFraction values from strings through DecimalFractionParser and write them back
 * as decimal strings rounded to ten places.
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

import org.apache.commons.math3.fraction.BigFraction

class BigFractionJsonAdapter : JsonSerializer<BigFraction>, JsonDeserializer<BigFraction> {
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BigFraction {
    try {
      // Parsing is delegated to DecimalFractionParser, and only an IllegalArgumentException from
      // it is translated below.
      return DecimalFractionParser.parseFraction(json.asString)
    } catch (e: IllegalArgumentException) {
      // Wrapping keeps Gson's error contract, so callers see a JsonSyntaxException for bad input.
      throw JsonSyntaxException(json.asString, e)
    }
  }

  override fun serialize(src: BigFraction, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    // Rounds to ten decimal places, half-up, so 2/3 is written as "0.6666666667". A
    // non-terminating fraction therefore does not survive a round trip exactly.
    return JsonPrimitive(src.bigDecimalValue(10, BigDecimal.ROUND_HALF_UP).toString())
  }
}
