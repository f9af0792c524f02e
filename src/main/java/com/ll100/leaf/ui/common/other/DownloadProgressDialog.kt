/*
 * Title-less dialog that shows a numeric progress bar, which callers update with a progress value
 * while a download runs.
 */
package com.ll100.leaf.ui.common.other

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import com.daimajia.numberprogressbar.NumberProgressBar
import com.ll100.bang_math.R
import kotterknife.bindOptionalView

class DownloadProgressDialog internal constructor(context: Context) : Dialog(context) {
    val numberProgressBar: NumberProgressBar? by bindOptionalView(R.id.download_progress_bar)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_progressbar)
    }

    fun updateProgress(progress: Int) {
        // The bar is found only once the content is set, so this must not be called before the
        // dialog is shown.
        numberProgressBar!!.setProgress(progress)
    }
}
