// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.components

/** The chart's description text. This build draws none; only whether it is enabled is kept. */
class Description : ComponentBase()
