package com.ll100.leaf.utils

import org.apache.commons.math3.fraction.BigFraction
import org.apache.commons.math3.fraction.BigFractionFormat

/**
 * A Double or Float receiver is taken at its exact value; any other receiver goes through its
 * string form and is parsed by BigFractionFormat, so it must print as a whole number or fraction.
 */
infix fun Number.add2(bigFraction: BigFraction): BigFraction {
  val fraction = if (this is Double || this is Float) BigFraction(this.toDouble()) else BigFractionFormat().parse(this.toString())
  return fraction.add(bigFraction)
}

infix fun Number.multiply2(bigFraction: BigFraction): BigFraction {
  val fraction = if (this is Double || this is Float) BigFraction(this.toDouble()) else BigFractionFormat().parse(this.toString())
  return fraction.multiply(bigFraction)
}

infix fun Number.divide2(bigFraction: BigFraction): BigFraction {
  val fraction = if (this is Double || this is Float) BigFraction(this.toDouble()) else BigFractionFormat().parse(this.toString())
  return fraction.divide(bigFraction)
}

infix fun Number.subtract2(bigFraction: BigFraction): BigFraction {
  val fraction = if (this is Double || this is Float) BigFraction(this.toDouble()) else BigFractionFormat().parse(this.toString())
  return fraction.subtract(bigFraction)
}
