package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import app.res.ids.LayoutIds
import app.res.ids.ViewIds
import view.bindView

/**
 * Shares ids homework_redo_button and redo_text with TestableRedoSection, but binds them here as a
 * submit button and a reminder text.
 */
class TestableReferenceSection(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    val submitButton: TextView by bindView(ViewIds.homework_redo_button)
    val remindText: TextView by bindView(ViewIds.redo_text)

    /**
     * The bound views exist only after this inflation, so they must not be read earlier.
     */
    init {
        // inflate the layout
        LayoutInflater.from(context).inflate(LayoutIds.section_reference_testable, this)
    }
}
