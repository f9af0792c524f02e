// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.components

/** A part of a chart that can be switched off. */
abstract class ComponentBase {
    var isEnabled: Boolean = true
}
