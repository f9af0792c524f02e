/*
 * A full-screen viewer that loads the image at the "fileUrl" extra into a zoomable PhotoView with
 * Glide; tapping the image acts like the back button.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import kotterknife.bindView
import lib.common.layout.ContentLayout
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException

@ContentLayout(R.layout.layout_image_distinct)
class ImageDistinctActivity : AuthenticatedActivity() {

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        val url = intent.extras!!.getString("fileUrl")
        // Glide.with on a destroyed activity throws, so the load is skipped once the activity is
        // finishing or destroyed.
        if (!isFinishingOrDestroyed()) {
            Glide.with(this).load(url).into(photoView)
        }
        photoView.setOnClickListener { onBackPressed() }
    }

    val photoView: PhotoView by bindView(R.id.iv_photo)
}
