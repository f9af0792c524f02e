/*
 * A container that inflates the reference section layout and exposes its submit button and
 * reminder text for callers to set up.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import kotterknife.bindView

class TestableReferenceSection(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    /**
     * These ids also appear in TestableRedoSection, but each binding looks only inside its own
     * view's inflated layout.
     */
    val submitButton: TextView by bindView(R.id.homework_redo_button)
    val remindText: TextView by bindView(R.id.redo_text)

    init {
        // inflate the layout
        LayoutInflater.from(context).inflate(R.layout.section_reference_testable, this)
    }
}
