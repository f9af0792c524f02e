// Stand-in for expandablelayout (net.cachapa, not served by any registry this build uses): the members this app calls.
package net.cachapa.expandablelayout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * A FrameLayout that shows its content fully when expanded and not at all when collapsed,
 * animating its height between the two. It starts collapsed.
 */
class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** 0 when collapsed, 1 when expanded, in between while animating. */
    private var expansion = 0f
    private var expanded = false
    private var animator: ValueAnimator? = null

    val isExpanded: Boolean
        get() = expanded

    init {
        visibility = GONE
    }

    fun expand() {
        animateTo(true)
    }

    fun collapse() {
        animateTo(false)
    }

    private fun animateTo(expand: Boolean) {
        if (expand == expanded) return
        expanded = expand
        animator?.cancel()
        val target = if (expand) 1f else 0f
        animator = ValueAnimator.ofFloat(expansion, target).apply {
            duration = DURATION_MS
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { setExpansion(it.animatedValue as Float) }
            start()
        }
    }

    private fun setExpansion(value: Float) {
        if (value == expansion) return
        expansion = value
        visibility = if (value == 0f) GONE else VISIBLE
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, (measuredHeight * expansion).roundToInt())
    }

    private companion object {
        const val DURATION_MS = 300L
    }
}
