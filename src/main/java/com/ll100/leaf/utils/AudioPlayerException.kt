/*
 * Declares an Exception subclass whose only content is the detail message passed in.
 */
package com.ll100.leaf.utils

class AudioPlayerException(detailMessage: String): Exception(detailMessage)
