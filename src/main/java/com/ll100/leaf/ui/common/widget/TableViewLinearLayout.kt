/*
 * A vertical LinearLayout that draws the tableview_divider drawable above the first child, between
 * children and below the last.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat

/**
 * 显示通用风格的 Table 布局
 */
class TableViewLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
		LinearLayout(context, attrs, defStyleAttr) {

	init {
		orientation = LinearLayout.VERTICAL
		dividerDrawable = ResourcesCompat.getDrawable(resources, com.ll100.bang_math.R.drawable.tableview_divider, context.theme)
		showDividers = SHOW_DIVIDER_BEGINNING or SHOW_DIVIDER_MIDDLE or SHOW_DIVIDER_END
	}
}
