/*
 * Encodes raw PCM audio read from a source file into AAC and writes it into an MPEG-4 file at the
 * target path, reporting the outcome through an Observable. createResultStream sets up the encoder
 * and muxer right away, but the encoding itself runs only when the Observable is subscribed.
 * feedAndDrain then alternates between feeding batches of PCM into encoder input buffers and
 * draining encoded output into the muxer. The muxer track is added, and the muxer started, when
 * the encoder reports its output format. Codec and muxer are released whether encoding succeeds or
 * fails.
 */
package com.ll100.leaf.utils

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class AacTranscoder : AudioTaskConfig() {
    /**
     * Both are created in createResultStream and used again inside the Observable body, which
     * releases them when it finishes.
     */
    lateinit var mediaCodec: MediaCodec
    lateinit var mediaMuxer: MediaMuxer

    @SuppressLint("NewApi")
    override fun createResultStream(): Observable<Any> {
        try {
            val enc_format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels)
            enc_format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            enc_format.setInteger(MediaFormat.KEY_BIT_RATE, outputSampleRate)
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            mediaCodec.configure(enc_format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            File(targetFilePath).createNewFile()

            mediaMuxer = MediaMuxer(targetFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            // Setup failures come back as an error Observable rather than a thrown exception, so
            // callers see them through onError.
            return Observable.error(RuntimeException("音频转换失败！", e))
        }

        // Nothing is encoded until subscription; on success a single 0 is emitted, then
        // completion.
        return Observable.create {
            try {
                val pcmInputStream: InputStream = FileInputStream(sourceFilePath);
                feedAndDrain(mediaCodec, mediaMuxer, pcmInputStream, sampleRate)
                pcmInputStream.close()
                // Stopping finishes the MP4 output; any exception from these calls is sent through
                // onError.
                mediaCodec.stop()
                mediaMuxer.stop()
                it.onNext(0)
                it.onComplete()
            } catch (e: Exception) {
                it.onError(RuntimeException("音频转换失败！", e))
            } finally {
                // This runs on both the success path and the error path.
                mediaCodec.release()
                mediaMuxer.release()
            }
        }
    }

    /**
     * Feeds the whole input stream into the started encoder and writes every encoded buffer to the
     * muxer, returning once the codec reports end of stream.
     */
    @SuppressLint("NewApi")
    private fun feedAndDrain(encoder: MediaCodec, muxer: MediaMuxer, pcmInputStream: InputStream, sampleRate: Int) {
        //读取文件原始数据的缓冲对象。
        val pcmBytes = ByteArray(sampleRate * 2)


        // 启动编码器。
        encoder.start()
        // Filled by each dequeueOutputBuffer call with the offset, size, flags and timestamp of
        // the dequeued output buffer.
        val info = MediaCodec.BufferInfo()
        val encInputBuffers = encoder.inputBuffers
        val encOutputBuffers = encoder.outputBuffers
        // Holds the presentation time in microseconds given to the next queued input buffer, not a
        // byte count.
        var numBytesDequeued = 0L

        // Stays 0 until INFO_OUTPUT_FORMAT_CHANGED supplies the index returned by addTrack.
        var outputTrack = 0
        var eosReceivedData = false
        var numBytesRead = 0
        while (!eosReceivedData) {
            var eosSubmittedData = false
            var data_size = 0
            // Becomes -1 when no input buffer frees up within 5 ms, which ends the current feed
            // batch.
            var retryInput = 0
            // 每轮最多供给 sampleRate * 50 字节的数据，读到文件末尾或没有空闲输入缓冲区时停止。
            while (!eosSubmittedData && retryInput != -1 && data_size <= sampleRate * 50) {
                // 重试取定一个缓冲区输入生产数据。
                retryInput = encoder.dequeueInputBuffer(5000)


                if (retryInput >= 0) {
                    val buffer = encInputBuffers[retryInput]
                    // 注入source数据前清空缓冲区。
                    buffer.clear()
                    // 读取source数据。
                    val bytesRead = pcmInputStream.read(pcmBytes, 0, buffer.limit())
                    // At end of source, an empty buffer flagged END_OF_STREAM is queued, so the
                    // drain loop keeps waiting for the codec's own end of stream and the outer
                    // loop then stops.
                    if (bytesRead == -1)
                    {
                        encoder.queueInputBuffer(retryInput, 0, 0, numBytesDequeued, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        eosReceivedData = true
                        eosSubmittedData = true
                        break
                    } else
                    {
                        // 读取的数据总量。
                        numBytesRead += bytesRead
                        buffer.put(pcmBytes, 0, bytesRead)
                        encoder.queueInputBuffer(retryInput, 0, bytesRead, numBytesDequeued, 0)

                        // Each buffer is stamped with the time of the bytes read before it,
                        // assuming 2 bytes per sample; for example, 32000 bytes read at 16000 Hz
                        // gives 16000 samples, which is 1000000 µs for the next buffer.
                        val presentationTimeUs = numBytesRead / 2 * 1000000L / sampleRate

                        numBytesDequeued = presentationTimeUs
                        data_size += bytesRead
                    }


                }
            }

            // 编码生产的混合器数据。
            var outputIndex: Int
            // Starting at 0 rather than INFO_TRY_AGAIN_LATER makes the drain loop run at least
            // once.
            outputIndex = 0
            // Drains until nothing is ready within 5 ms; once end of input is queued, drains until
            // the codec signals end of stream.
            while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER || eosSubmittedData)
            {
                outputIndex = encoder.dequeueOutputBuffer(info, 5000)

                if (outputIndex >= 0)
                {
                    val encodedData = encOutputBuffers[outputIndex]

                    //initialize the Buffer (The buffer size we know) （初始化缓冲区）
                    encodedData.position(info.offset)
                    // Narrows the buffer to the valid encoded bytes, so writeSampleData reads only
                    // those bytes.
                    encodedData.limit(info.offset + info.size)

                    // Codec config data is not written as a sample; it reaches the muxer through
                    // the output format passed to addTrack.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 && info.size != 0)
                    {
                        encoder.releaseOutputBuffer(outputIndex, false)
                    } else
                    {
                        muxer.writeSampleData(outputTrack, encOutputBuffers[outputIndex], info)
                        encoder.releaseOutputBuffer(outputIndex, false)
                    }
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track must be added and the muxer started before writeSampleData is
                    // called.
                    outputTrack = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                }
            }
        }
    }
}
