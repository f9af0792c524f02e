// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.components

/** The chart's legend. This build draws no legend; only whether it is enabled is kept. */
class Legend : ComponentBase()
