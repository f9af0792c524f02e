/*
 * Base for the models: each is Serializable and Mappable, and equality and hashing go through
 * primaryValue, which is the numeric id unless a subclass overrides it.
 */
package com.ll100.leaf.model

import java.io.Serializable

open class BaseModel : Serializable, Mappable {
    var id: Long = 0

    open val primaryValue: Any?
        get() {
            return id
        }

    /**
     * Models of different subclasses with the same id compare equal, and so do unsaved models that
     * still have id 0; a null primaryValue falls back to identity.
     */
    override fun equals(other: Any?): Boolean {
        if (other is BaseModel && primaryValue != null) {
            return other.primaryValue == this.primaryValue
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        val value = primaryValue
        if (value != null) {
            return value.hashCode()
        }
        return super.hashCode()
    }
}
