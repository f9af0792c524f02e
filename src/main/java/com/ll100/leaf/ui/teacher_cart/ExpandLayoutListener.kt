/*
 * After a cart row is laid out, decides whether its question container needs the expand toggle.
 * Containers shorter than 250dp hide the toggle. Taller ones show it and either grow to full
 * height when expanded or are clipped to 250dp when collapsed. Each listener runs once and removes
 * itself at the end.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.utils.DimensionHelper

class ExpandLayoutListener(
    private val adapter: CartQuestionBoxAdapter,
    private val container: LinearLayout,
    private val expandLayout: LinearLayout,
    private val expanded: Boolean,
    private val text: TextView,
    private val arrow: ImageView
): ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val max = DimensionHelper.dpToPx(adapter.activity, 250F)
        // The check is a strict less-than, so a collapsed container clipped to exactly max keeps
        // its toggle on later binds. For example, with max at 500px, a 480px container hides the
        // toggle.
        if (container.height < max) {
            expandLayout.visibility = View.GONE
        } else {
            expandLayout.visibility = View.VISIBLE
            if (expanded) {
                text.text = "收起题目"
                arrow.setImageResource(R.drawable.arrow_up)
                container.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            } else {
                text.text = "展开题目";
                arrow.setImageResource(R.drawable.arrow_down);
                container.getLayoutParams().height = max;
            }
        }

        container.viewTreeObserver.removeOnGlobalLayoutListener(this);
    }
}
