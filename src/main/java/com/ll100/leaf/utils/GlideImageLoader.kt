/*
 * Implements Matisse's image-picker ImageEngine on Glide, with one Glide request per call loading
 * into the given ImageView. Full-size loads are resized to width by height, given high priority
 * and fitted whole inside the view. Thumbnails are square, cropped to fill the square, and show
 * the placeholder until the image is loaded.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.zhihu.matisse.engine.ImageEngine

class GlideImageLoader : ImageEngine {
    override fun loadImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {

        // fitCenter scales the image to fit inside width by height while keeping its aspect ratio,
        // so a side of the box may stay empty.
        Glide.with(context).load(uri)
                .apply((RequestOptions()
                        .override(width, height)
                        .priority(Priority.HIGH) as RequestOptions).fitCenter())
                .into(imageView)

    }

    override fun loadGifImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {
        // asGif decodes the URI as an animated GIF drawable, so the image plays in the view.
        Glide.with(context)
                .asGif()
                .load(uri)
                .apply((RequestOptions()
                        .override(width, height)
                        .priority(Priority.HIGH) as RequestOptions).fitCenter())
                .into(imageView)
    }

    override fun loadThumbnail(context: Context, size: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply((RequestOptions()
                        .override(size, size)
                        .placeholder(placeholder) as RequestOptions).centerCrop())
                .into(imageView)
    }

    override fun loadGifThumbnail(context: Context, size: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        // Decoded with asBitmap like loadThumbnail, so a GIF thumbnail shows a single still frame
        // rather than animating.
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply((RequestOptions()
                        .override(size, size)
                        .placeholder(placeholder) as RequestOptions).centerCrop())
                .into(imageView)
    }
}
