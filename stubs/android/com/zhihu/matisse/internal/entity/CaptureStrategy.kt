// Stand-in for Matisse (not served by any registry): the members this app calls.
package com.zhihu.matisse.internal.entity

/** Where photos taken from the picker are stored: a public or private folder, shared through [authority]. */
class CaptureStrategy(val isPublic: Boolean, val authority: String)
