/*
 * Class-level annotation holding an Int; its default runtime retention lets ContentLayoutLookup
 * read it by reflection.
 */
package lib.common.layout

@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
annotation class ContentLayout(
        val value: Int
)
