/*
 * A container that inflates the redo section layout into itself and exposes its text views and
 * info layout for callers to fill. It sets no text, visibility or listeners itself.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import kotterknife.bindView

class TestableRedoSection(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    val redoInfoTextView: TextView by bindView(R.id.speakable_records_size_text)
    val redoSecondTextView: TextView by bindView(R.id.homework_redo_text)
    val redoButton: TextView by bindView(R.id.homework_redo_button)
    val redoInfoLayout: LinearLayout by bindView(R.id.info_layout)
    val redoTextView: TextView by bindView(R.id.redo_text)

    init {
        // Inflating with this as the root attaches the children here, so the bound views resolve
        // only after this runs.
        LayoutInflater.from(context).inflate(R.layout.section_testable_redo, this)
    }
}
