/*
 * Shows a dialog that cannot be cancelled and names a finished courseware; showForHomework
 * displays it, fills in the name and makes the button dismiss it.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareDetail
import kotterknife.bindView

class CoursewareFinishedDialog(context: Context) : AlertDialog(context) {
    val nameText: TextView by bindView(R.id.courseware_finished_name)
    val cancelButton: Button by bindView(R.id.courseware_finished_cancel_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.courseware_finished)

        setCancelable(false)
    }

    /**
     * show() runs first because it triggers onCreate, which sets the layout in which the bound
     * views are looked up.
     */
    fun showForHomework(homework: CoursewareDetail) {
        show()
        nameText.text = homework.coursewareName

        cancelButton.setOnClickListener {
            dismiss()
        }
    }
}
