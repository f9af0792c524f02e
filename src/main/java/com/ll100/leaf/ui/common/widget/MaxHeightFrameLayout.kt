package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.ll100.bang_math.R
import com.ll100.leaf.utils.ScreenUtils

class MaxHeightFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * A value of -1 means no limit is set. It applies only when no attrs are given, and since it
     * is never above heightSize the incoming spec is then kept.
     */
    private var maxHeight = -1f
    private var maxHeightRatio = 0.4f

    init {
        attrs?.let { attrs ->
            context.obtainStyledAttributes(attrs, R.styleable.MaxHeightFrameLayout).apply {
                maxHeightRatio = getFloat(R.styleable.MaxHeightFrameLayout_maxHeightRatio, 0.4f)
                // The limit is taken from the screen height once, when the view is built. For
                // example, a ratio of 0.4 on a 2000 px screen gives 800 px.
                this@MaxHeightFrameLayout.maxHeight = maxHeightRatio * ScreenUtils.dimensionHelper.getScreenHeight(context)
            }.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Only the size is capped; the mode is kept. An UNSPECIFIED spec, whatever its size, is
        // turned into an AT_MOST spec of maxHeight so that it still gets capped.
        val newHeightMeasureSpec = if (heightMode == MeasureSpec.UNSPECIFIED && maxHeight >= 0) {
            MeasureSpec.makeMeasureSpec(maxHeight.toInt(), MeasureSpec.AT_MOST)
        } else if (maxHeight >= heightSize) {
            //不超过最大高
            MeasureSpec.makeMeasureSpec(heightSize, heightMode)
        } else {
            //超过最大高了
            MeasureSpec.makeMeasureSpec(maxHeight.toInt(), heightMode)
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }

}
