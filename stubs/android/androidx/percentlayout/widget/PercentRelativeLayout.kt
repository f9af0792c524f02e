// Stand-in for androidx percentlayout (not served by the registries this build reaches): the members this app calls.
package androidx.percentlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * A RelativeLayout the app's headers extend. The app's code calls nothing percent-specific, so
 * sizing children by percent from layout XML is not provided.
 */
open class PercentRelativeLayout : RelativeLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
