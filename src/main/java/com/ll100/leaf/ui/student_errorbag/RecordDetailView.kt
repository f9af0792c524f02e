/*
 * A RelativeLayout that inflates its own layout, holds item records and an error callback, and can
 * show one record's correct answer. showCorrectAnswer builds a QuestionState from the record and
 * passes it with the props to a footer view placed in the answer container. onMeasure limits
 * height to a share of the screen height, computed once at construction.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerRecord4
import com.ll100.leaf.model.ItemRecord
import com.ll100.leaf.ui.common.testable.ErrorBagFooterView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionState
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.ScreenUtils

import kotterknife.bindView

class RecordDetailView : RelativeLayout {
    val detailLayout: RelativeLayout by bindView(R.id.record_detail_open_layout)
    val contentLayout: ScrollView by bindView(R.id.record_detail_content_view)
    val detailOpenText: TextView by bindView(R.id.record_detail_open_text)
    val correctAnswerLayout: LinearLayout by bindView(R.id.record_detail_correct_answer_layout)
    val removeButtton: ImageView by bindView(R.id.record_detail_remove_button)
    val removeTextView: TextView by bindView(R.id.record_detail_remove_text)
    /**
     * Stays -1 only until the constructor body runs; property initializers run first, so
     * heightRatio is already 0.6 there.
     */
    private var maxHeight = -1f
    private var heightRatio = .6f
    var audioPlayer = AudioPlayer()
    /**
     * Both lateinit properties throw if read before setItemsWithErrorHandler has been called.
     */
    lateinit var items: List<ItemRecord>
    lateinit var onError: (Throwable) -> Unit

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_record_detail, this)
        // Example: a 2000 px screen gives a cap of 1200 px. Throws if context is null.
        maxHeight = heightRatio * ScreenUtils.screenHeight(context!!)
    }

    fun setItemsWithErrorHandler(items: List<ItemRecord>, onError: (Throwable) -> Unit) {
        this.items = items
        this.onError = onError
    }

    fun showCorrectAnswer(props: QuestionProps, record: AnswerRecord4) {
        this.correctAnswerLayout.visibility = View.VISIBLE
        // Clearing first means repeated calls replace the footer rather than stacking several.
        this.correctAnswerLayout.removeAllViews()
        val qs = QuestionState()
        qs.question = record.question
        qs.answer = record.interpretation.findQuestionDetail(record.question.id)
        // Clearing before adding replaces any earlier inputs with exactly this record's answer
        // inputs.
        qs.inputs.clear()
        qs.inputs.addAll(record.answerInputs)

        val footerView = ErrorBagFooterView(context)
        footerView.bind(props, qs)
        this.correctAnswerLayout.addView(footerView)
    }

    // Caps the measured height at a fraction of the screen height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // Example: 1500 px offered against a 1200 px cap gives 1200. The original mode is kept.
        val heightValue = if (heightSize <= maxHeight) heightSize else maxHeight.toInt()
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightValue, heightMode)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

}
