// Stand-in for Matisse (not served by any registry): the members this app calls.
package com.zhihu.matisse

import java.util.EnumSet

/** A kind of media the picker may offer. */
enum class MimeType(val mimeTypeName: String) {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/x-ms-bmp"),
    WEBP("image/webp");

    companion object {
        fun ofImage(): Set<MimeType> = EnumSet.of(JPEG, PNG, GIF, BMP, WEBP)
    }
}
