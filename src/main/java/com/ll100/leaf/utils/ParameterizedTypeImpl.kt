/*
 * Hand-built ParameterizedType: for example, a raw List with argument Item describes List<Item>
 * for Gson. The owner type is always null, so it cannot describe a nested type's enclosing type.
 */
package com.ll100.leaf.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImpl(private val rawType: Type, vararg typeArguments: Type) : ParameterizedType {

    private val typeArguments: Array<out Type>

    init {
        this.typeArguments = typeArguments
    }

    @Suppress("UNCHECKED_CAST")
    override fun getActualTypeArguments(): Array<Type> {
        return typeArguments as Array<Type>
    }

    override fun getRawType(): Type {
        return rawType
    }

    override fun getOwnerType(): Type? {
        return null
    }

}
