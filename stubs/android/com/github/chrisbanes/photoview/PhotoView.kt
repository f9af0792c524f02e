// Stand-in for PhotoView (com.github.chrisbanes, not served by any registry this build uses): the members this app calls.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** An image view for a full-screen photo; the app only loads an image into it and listens for clicks. */
class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr)
