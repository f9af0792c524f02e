/*
 * Asks the user to confirm a print request, then sends a StudentExportation request built from the
 * given ids. The successful result is passed to a PdfExportDialog, and a failure is reported
 * through the activity.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.StudentExportation
import com.ll100.leaf.model.Exam
import com.ll100.bang_math.R

class PrintRequestDialog(val activity: AuthenticatedActivity, val paper: Exam?, val firstId: Long?, val secondId: Long?, val thirdId: Long?, val title: String): AlertDialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_print_request)
        // Not cancelable, so it closes only through its two buttons.
        setCancelable(false)

        findViewById<Button>(R.id.revision_dialog_cancel_button).setOnClickListener {
            dismiss()
        }

        findViewById<Button>(R.id.revision_dialog_complete_button).setOnClickListener {
            activity.showProgress("加载中, 请稍后.....")
            // The ids are passed as given, nulls included, and paper goes to setSemesterId. The
            // result is observed on the main thread because both callbacks touch views.
            activity.request(StudentExportation().apply {
                usePathExportations()
                setQuestionCategoryId(thirdId)
                setCoursewareId(secondId)
                setUnitId(firstId)
                setSemesterId(paper)
            })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Both outcomes close the progress indicator and this dialog before the
                        // next dialog or the error appears, so neither is left open behind it.
                        activity.dismissCurrentDialog()
                        dismiss()
                        PdfExportDialog(activity, it, title).show()
                    },
                    {
                        activity.dismissCurrentDialog()
                        dismiss()
                        activity.showError(it)
                    }
                )
        }
    }
}
