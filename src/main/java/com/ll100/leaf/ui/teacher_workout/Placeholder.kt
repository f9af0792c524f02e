/*
 * Declares an empty class with no members, state or behavior.
 */
package com.ll100.leaf.ui.teacher_workout

class Placeholder
