package com.ll100.leaf.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.p.RequestOptions

class GlideImageLoader : d.p.a.m.a {
    override fun a(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {

        // Both size-and-priority loaders decode at the requested width and height with high
        // priority.
        Glide.t(context).t(uri)
                .a((RequestOptions()
                        .R(width, height)
                        .T(Priority.HIGH) as RequestOptions).i())
                .u0(imageView)

    }

    override fun b(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {
        Glide.t(context)
                .n()
                .x0(uri)
                .a((RequestOptions()
                        .R(width, height)
                        .T(Priority.HIGH) as RequestOptions).i())
                .u0(imageView)
    }

    /**
     * Square thumbnails of size by size, showing the placeholder until the image is ready.
     */
    override fun c(context: Context, size: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        Glide.t(context)
                .h()
                .x0(uri)
                .a((RequestOptions()
                        .R(size, size)
                        .S(placeholder) as RequestOptions).c())
                .u0(imageView)
    }

    override fun d(context: Context, size: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        Glide.t(context)
                .h()
                .x0(uri)
                .a((RequestOptions()
                        .R(size, size)
                        .S(placeholder) as RequestOptions).c())
                .u0(imageView)
    }
}
