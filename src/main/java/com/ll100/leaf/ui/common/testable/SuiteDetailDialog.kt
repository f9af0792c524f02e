/*
 * Alert dialog that inflates the suite detail layout and closes through its cancel button.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.ll100.bang_math.R
import kotterknife.bindView

class SuiteDetailDialog(context: Context) : AlertDialog(context) {
    val cancelButton: Button by bindView(R.id.dialog_preview_view_cancel)
    private val contentLayout: LinearLayout by bindView(R.id.dialog_preview_view_content)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the bound views are accessed, since bindView looks them up in the
        // content set here.
        setContentView(R.layout.dialog_suite_detail)
        cancelButton.setOnClickListener {
            cancel()
        }
    }
}
