/*
 * Contract for serializable models that expose a map of event properties.
 */
package com.ll100.leaf.model

interface Trackable : java.io.Serializable {
    val eventProps: Map<String, Any>
}
