/*
 * Base hooks a test page uses to drive its speakable panel; subclasses extend applyTheme, and both
 * onPause and onDestroy dispose every subscription in disposeBag.
 */
package com.ll100.leaf.ui.common.testable

import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.bang_math.R
import io.reactivex.disposables.CompositeDisposable

open class SpeakablePanelController {
    /**
     * clear() leaves the same CompositeDisposable usable, so subscriptions added after onPause are
     * still tracked.
     */
    var disposeBag = CompositeDisposable()
        private set
    lateinit var panel: QuestionSpeakablePanel

    open fun applyTheme(controller: TestablePageFragment) {
        val typedValue = TypedValue()
        controller.activity!!.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        // The teacher progress drawable is applied only when colorPrimary resolves to the teacher
        // theme colour, and panel must already be assigned.
        if (typedValue.resourceId == com.ll100.bang_math.R.color.teacher_theme) {
            panel.evaluatorProgress.progressDrawable = ContextCompat.getDrawable(controller.activity!!, com.ll100.bang_math.R.drawable.teacher_repeat_text_monitor_progress)
        }
    }

    open fun onPause(controller: TestablePageFragment) {
        disposeBag.clear()
    }

    open fun onDestroy(controller: TestablePageFragment) {
        disposeBag.clear()
    }
}
