/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.ll100.leaf.ui.teacher_workout

class EmptyPlaceholder {
}
