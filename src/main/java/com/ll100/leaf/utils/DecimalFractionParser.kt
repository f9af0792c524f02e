/*
 * Converts a decimal string to an exact fraction. "1.25" has scale 2, giving 125 over 100, which
 * BigFraction reduces to 5/4.
 */
package com.ll100.leaf.utils

import java.math.BigDecimal
import java.math.BigInteger

import org.apache.commons.math3.fraction.BigFraction

object DecimalFractionParser {
    fun parseFraction(string: String): BigFraction {
        val fraction = BigDecimal(string)

        val divisor = BigDecimal.TEN.pow(fraction.scale()).toBigInteger()
        val dividend = fraction.multiply(BigDecimal(divisor)).toBigInteger()
        return BigFraction(dividend, divisor)
    }
}
