package com.ll100.leaf.utils

import org.apache.commons.math3.fraction.BigFraction
import org.apache.commons.math3.fraction.BigFractionFormat

/**
 * The receiver goes through its string form and is parsed by BigFractionFormat, so it must print
 * as a plain number or fraction.
 */
infix fun Number.add2(bigFraction: BigFraction): BigFraction {
  val fraction = BigFractionFormat().parse(this.toString())
  return fraction.add(bigFraction)
}

infix fun Number.multiply2(bigFraction: BigFraction): BigFraction {
  val fraction = BigFractionFormat().parse(this.toString())
  return fraction.multiply(bigFraction)
}

infix fun Number.divide2(bigFraction: BigFraction): BigFraction {
  val fraction = BigFractionFormat().parse(this.toString())
  return fraction.divide(bigFraction)
}

infix fun Number.subtract2(bigFraction: BigFraction): BigFraction {
  val fraction = BigFractionFormat().parse(this.toString())
  return fraction.subtract(bigFraction)
}
