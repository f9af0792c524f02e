/*
 * Encodes a headerless 16-bit little-endian PCM file into an audio file with FFmpeg, exposed as an
 * Observable that emits one value and completes on success, or errors on failure.
 */
package com.ll100.leaf.utils

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import io.reactivex.Observable

class FfmpegAudioEncoder(val ffmpeg: FFmpeg) : AudioTaskConfig() {

    private fun buildCommandArgs(): ArrayList<String> {
        // Options before -i describe the raw input, which has no header to read them from; -b:a
        // after it sets the output bitrate, and -y overwrites an existing target.
        val args = arrayListOf<String>(
                "-y",
                "-ac", channels.toString(),
                "-f", "s16le",
                "-ar", sampleRate.toString(),
                "-i", sourceFilePath,
                "-b:a", outputSampleRate.toString(),
                targetFilePath)
        return args
    }

    override fun createResultStream(): Observable<Any> = Observable.create<Any>{ subscriber ->
        try {
            ffmpeg.execute(buildCommandArgs().toTypedArray(), FfmpegCallback(subscriber))
        } catch (e: FFmpegCommandAlreadyRunningException) {
            // If the FFmpeg instance is already running a command, that exception reaches
            // subscribers as an error instead of being thrown.
            subscriber.onError(e)
        }
    }

}
