/*
 * A reduce accumulator that puts each pair into the same map and returns it.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.functions.BiFunction
import kotlin.Pair

object MapPairCombiner: BiFunction<HashMap<String, Double>, Pair<String, Double>, HashMap<String, Double>> {
    override fun apply(t1: HashMap<String, Double>, t2: Pair<String, Double>): HashMap<String, Double> {
        // A duplicate key is overwritten by the later pair.
        t1.put(t2.first, t2.second)
        return t1
    }
}
