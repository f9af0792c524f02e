// Stand-in for LingoRecorder (com.liulishuo.engzo, not served by any registry this build uses): the members this app calls.
package com.liulishuo.engzo.lingorecorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Records the microphone into a WAV file (16 kHz, mono, 16-bit PCM) from [start] until [stop].
 * The volume listener hears the loudness of each chunk; the stop listener hears the end, with the
 * error if recording failed. Both are called on the main thread. The output file is always left
 * as a valid WAV file, empty when nothing could be recorded.
 */
class LingoRecorder {

    interface OnRecordStopListener {
        fun onRecordStop(throwable: Throwable?, result: Result)

        class Result(private val outputFilePath: String) {
            fun getOutputFilePath(): String = outputFilePath
        }
    }

    private val mainThread = Handler(Looper.getMainLooper())
    private var stopListener: OnRecordStopListener? = null
    private var volumeListener: OnVolumeListener? = null

    @Volatile
    private var recording = false

    fun setOnRecordStopListener(listener: OnRecordStopListener) {
        stopListener = listener
    }

    fun setOnVolumeListener(listener: OnVolumeListener) {
        volumeListener = listener
    }

    /** Starts recording into [outputFilePath]; does nothing while a recording runs. */
    fun start(outputFilePath: String) {
        if (recording) return
        recording = true
        Thread({ record(outputFilePath) }, "LingoRecorder").start()
    }

    /** Ends the recording; the stop listener is told once the file is complete. */
    fun stop() {
        recording = false
    }

    @SuppressLint("MissingPermission")
    private fun record(path: String) {
        var error: Throwable? = null
        try {
            val file = File(path)
            file.parentFile?.mkdirs()
            RandomAccessFile(file, "rw").use { out ->
                out.setLength(0)
                out.write(ByteArray(WAV_HEADER_SIZE))
                var dataBytes = 0L
                try {
                    dataBytes = capture(out)
                } catch (e: Exception) {
                    error = e
                } finally {
                    writeWavHeader(out, dataBytes)
                }
            }
        } catch (e: IOException) {
            if (error == null) error = e
        } finally {
            recording = false
        }
        val failure = error
        mainThread.post { stopListener?.onRecordStop(failure, OnRecordStopListener.Result(path)) }
    }

    /** Writes microphone samples to [out] until stopped; returns the number of bytes written. */
    @SuppressLint("MissingPermission")
    private fun capture(out: RandomAccessFile): Long {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuffer <= 0) throw IllegalStateException("Recording at $SAMPLE_RATE Hz is not supported here")
        val bufferBytes = max(minBuffer, SAMPLE_RATE * 2 / 10)
        val audio = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes
        )
        try {
            if (audio.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("The microphone could not be opened")
            }
            audio.startRecording()
            val samples = ShortArray(bufferBytes / 2)
            val bytes = ByteArray(samples.size * 2)
            var written = 0L
            while (recording) {
                val count = audio.read(samples, 0, samples.size)
                if (count < 0) throw IOException("Reading the microphone failed ($count)")
                var sumOfSquares = 0.0
                for (i in 0 until count) {
                    val sample = samples[i].toInt()
                    bytes[i * 2] = (sample and 0xff).toByte()
                    bytes[i * 2 + 1] = (sample shr 8 and 0xff).toByte()
                    sumOfSquares += sample.toDouble() * sample
                }
                out.write(bytes, 0, count * 2)
                written += count * 2
                if (count > 0) {
                    reportVolume(sqrt(sumOfSquares / count))
                }
            }
            audio.stop()
            return written
        } finally {
            audio.release()
        }
    }

    private fun reportVolume(rms: Double) {
        val listener = volumeListener ?: return
        val decibels = if (rms > 1.0) 20 * log10(rms) else 0.0
        mainThread.post { listener.onVolume(decibels) }
    }

    private fun writeWavHeader(out: RandomAccessFile, dataBytes: Long) {
        val byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
        out.seek(0)
        out.writeBytes("RIFF")
        out.writeInt(Integer.reverseBytes((36 + dataBytes).toInt()))
        out.writeBytes("WAVE")
        out.writeBytes("fmt ")
        out.writeInt(Integer.reverseBytes(16))
        out.writeShort(java.lang.Short.reverseBytes(1).toInt())
        out.writeShort(java.lang.Short.reverseBytes(CHANNELS.toShort()).toInt())
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE))
        out.writeInt(Integer.reverseBytes(byteRate))
        out.writeShort(java.lang.Short.reverseBytes((CHANNELS * BITS_PER_SAMPLE / 8).toShort()).toInt())
        out.writeShort(java.lang.Short.reverseBytes(BITS_PER_SAMPLE.toShort()).toInt())
        out.writeBytes("data")
        out.writeInt(Integer.reverseBytes(dataBytes.toInt()))
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val CHANNELS = 1
        const val BITS_PER_SAMPLE = 16
        const val WAV_HEADER_SIZE = 44
    }
}
