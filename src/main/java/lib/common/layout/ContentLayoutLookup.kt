/*
 * Returns the ContentLayout value of a class or of its nearest annotated superclass, or null once
 * the superclass chain ends without one.
 */
package lib.common.layout

object ContentLayoutLookup {
    fun layoutOf(klass: Class<*>): Int? {
        if (klass.isAnnotationPresent(ContentLayout::class.java)) {

            return klass.getAnnotation(ContentLayout::class.java).value
        } else {
            klass.superclass?.let {
                return layoutOf(it)
            }
        }

        return null
    }

    fun layoutOfInstance(instance: Any): Int? {
        return layoutOf(instance.javaClass)
    }
}
