/*
 * Finds the class behind a type argument of a generic superclass by reflection: for class UserRepo
 * : Base<User, Long>(), index 1 gives Long. Only superclasses are searched, not interfaces, and
 * null comes back when no ancestor extends a parameterized class.
 */
package com.ll100.leaf.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object TypeArgumentResolver {

    // 找到一个有范型参数的父类
    private fun findParameterizedSuperclass(clazz: Class<*>?): Class<*>? {
        var current = clazz
        while (current != null) {
            // Stops at the nearest match: for C : B() and B : A<String>(), C is passed over, and B
            // is returned with its A<String>.
            if (current.genericSuperclass is ParameterizedType) {
                return current
            }
            current = current.superclass
        }
        return null
    }

    // 拿到父类范型参数的 type
    private fun <T> getTypeArgumentClass(type: ParameterizedType, i: Int): Class<T> {
        var typeArgument = type.actualTypeArguments[i]
        if (typeArgument is ParameterizedType) {
            // An argument such as List<Item> is reduced to its raw List class; the argument must
            // be a class or a parameterized class for the cast below.
            typeArgument = typeArgument.rawType
        }
        return typeArgument as Class<T>
    }

    // 拿到父类范型参数的 class
    fun <T> getSuperTypeArgument(clazz: Class<*>, i: Int): Class<T>? {
        val parameterizedClass = findParameterizedSuperclass(clazz)
        if (parameterizedClass != null) {
            val type = parameterizedClass.genericSuperclass as ParameterizedType
            return getTypeArgumentClass(type, i)
        }

        return null
    }

    fun <T> getTypeArgumentOf(target: Any, i: Int): Class<T>? {
        // Uses the runtime class, so an anonymous subclass such as object : Base<Foo>() {}
        // resolves to Foo.
        val clazz = target.javaClass;
        return getSuperTypeArgument(clazz, i)
    }
}
