/*
 * Loads a remote image for a TextView. loadImage returns an empty OverlayDrawable at once, and an
 * AsyncTask fetches the bitmap through Glide off the main thread. On completion, the result is
 * sized to width by height and optionally tinted. It is then set as the placeholder's overlay, and
 * the TextView is invalidated so it redraws.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide

class UrlImageLoader(
    private val textView: TextView,
    private val context: Context,
    val width: Int,
    val height: Int
) {

    fun loadImage(url: String, tintColor: Int, tintTag: String?): Drawable {
        val drawable = OverlayDrawable()
        // The drawable is returned before the load ends, so callers must keep this same object for
        // the image to appear.
        ImageLoadTask(context, url, drawable, tintColor, tintTag).execute(textView)
        return drawable
    }

    internal inner class ImageLoadTask(private val context: Context, private val source: String, private val urlDrawable: OverlayDrawable, private val tintColor: Int, private val tintTag: String?) : AsyncTask<TextView, Void, Bitmap>() {

        private var textView: TextView? = null

        protected override fun doInBackground(vararg params: TextView): Bitmap? {
            textView = params[0]
            return try {
                val builder = Glide.with(context).asBitmap()
                builder.load(source)
                // Blocks until Glide delivers the bitmap, so it has to stay on the background
                // thread; any exception yields null.
                builder.submit(width, height).get()
            } catch (e: Exception) {
                null
            }

        }

        override fun onPostExecute(bitmap: Bitmap?) {
            // With a null bitmap the BitmapDrawable has nothing to draw, so a failed load leaves
            // an empty area of the given size.
            val newDrawable: Drawable = BitmapDrawable(context.resources, bitmap).apply { setBounds(0, 0, width, height) }
            urlDrawable.run {
                setBounds(0, 0, width, height)
                overlay = tint(newDrawable, tintColor)
                invalidateSelf()
            }
            // textView was stored in doInBackground, and redrawing it makes the text pick up the
            // new overlay.
            textView!!.invalidate()
        }

        fun tint(drawable: Drawable, color: Int): Drawable {
            val wrapDrawable = DrawableCompat.wrap(drawable)
            // The tint is applied only when a tag is given; otherwise the wrapped drawable keeps
            // its own colors.
            if (tintTag != null) {
                DrawableCompat.setTint(wrapDrawable, color)
            }
            return wrapDrawable
        }
    }
}
