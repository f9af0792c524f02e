// Stand-in for Matisse (not served by any registry): the members this app calls.
package com.zhihu.matisse

import com.zhihu.matisse.engine.ImageEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy

/** Collects the options of one image selection; each setter returns this creator for chaining. */
class SelectionCreator internal constructor(
    private val matisse: Matisse,
    private val mimeTypes: Set<MimeType>,
    private val mediaTypeExclusive: Boolean
) {
    /**
     * These options are only kept in this creator and nothing reads them, whereas Matisse's own
     * creator writes each one into its shared selection spec for its picker screen.
     */
    private var showSingleMediaType = false
    private var countable = false
    private var capture = false
    private var captureStrategy: CaptureStrategy? = null
    private var maxSelectable = 1
    private var thumbnailScale = 0.5f
    private var themeId = 0
    private var imageEngine: ImageEngine? = null

    fun showSingleMediaType(showSingleMediaType: Boolean): SelectionCreator {
        this.showSingleMediaType = showSingleMediaType
        return this
    }

    fun countable(countable: Boolean): SelectionCreator {
        this.countable = countable
        return this
    }

    fun capture(enable: Boolean): SelectionCreator {
        this.capture = enable
        return this
    }

    fun captureStrategy(captureStrategy: CaptureStrategy): SelectionCreator {
        this.captureStrategy = captureStrategy
        return this
    }

    fun maxSelectable(maxSelectable: Int): SelectionCreator {
        require(maxSelectable >= 1) { "maxSelectable must be at least 1, was $maxSelectable" }
        this.maxSelectable = maxSelectable
        return this
    }

    fun thumbnailScale(scale: Float): SelectionCreator {
        require(scale > 0f && scale <= 1f) { "Thumbnail scale must be in (0, 1], was $scale" }
        this.thumbnailScale = scale
        return this
    }

    fun theme(themeId: Int): SelectionCreator {
        this.themeId = themeId
        return this
    }

    fun imageEngine(imageEngine: ImageEngine): SelectionCreator {
        this.imageEngine = imageEngine
        return this
    }
}
