// Stand-in for VectorCompatTextView (not served by any registry this build uses): the members this app calls.
package com.xw.repo

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose compound drawables may be vector drawables. The app's layouts set none of the
 * library's own attributes and its code calls only TextView members, so this is the plain
 * AppCompat text view.
 */
open class VectorCompatTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
