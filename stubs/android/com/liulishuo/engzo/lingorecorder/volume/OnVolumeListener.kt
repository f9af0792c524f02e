// Stand-in for LingoRecorder (com.liulishuo.engzo, not served by any registry this build uses): the members this app calls.
package com.liulishuo.engzo.lingorecorder.volume

/** Told the loudness of the recording, in decibels, while it runs. */
fun interface OnVolumeListener {
    fun onVolume(volume: Double)
}
