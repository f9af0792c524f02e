// Stand-in for thin-downloadmanager (not served by any registry this build uses): the members this app calls.
package com.thin.downloadmanager

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Downloads files over HTTP with OkHttp on background threads, higher priority first, and tells
 * each request's listener about progress, completion and failure on the main thread.
 */
class ThinDownloadManager {

    private val nextId = AtomicInteger(1)
    private val sequence = AtomicInteger()
    private val mainThread = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    private val executor = ThreadPoolExecutor(
        THREADS, THREADS, 30L, TimeUnit.SECONDS,
        PriorityBlockingQueue<Runnable>(),
        DaemonThreads()
    ).apply { allowCoreThreadTimeOut(true) }

    /** Queues [request]; returns its download id. */
    fun add(request: DownloadRequest): Int {
        val id = nextId.getAndIncrement()
        request.downloadId = id
        executor.execute(Task(request, sequence.getAndIncrement()))
        return id
    }

    private inner class Task(val request: DownloadRequest, val order: Int) : Runnable, Comparable<Task> {
        override fun run() {
            download(request)
        }

        // Higher priority first; among equals, the earlier request first.
        override fun compareTo(other: Task): Int {
            val byPriority = other.request.priority.ordinal - request.priority.ordinal
            return if (byPriority != 0) byPriority else order - other.order
        }
    }

    private fun download(request: DownloadRequest) {
        val destination = request.destinationUri?.path
        if (destination == null) {
            deliverFailure(request, ERROR_FILE, "No destination was set")
            return
        }
        val file = File(destination)
        val policy = request.retryPolicy
        while (true) {
            try {
                transfer(request, file, policy.currentTimeoutMs)
                mainThread.post { request.statusListener?.onDownloadComplete(request) }
                return
            } catch (e: HttpStatusException) {
                file.delete()
                deliverFailure(request, e.code, e.message)
                return
            } catch (e: IOException) {
                file.delete()
                if (!policy.retry()) {
                    deliverFailure(request, ERROR_TRANSFER, e.message ?: e.javaClass.simpleName)
                    return
                }
            } catch (e: RuntimeException) {
                // For example a URI that is not an http(s) URL.
                file.delete()
                deliverFailure(request, ERROR_TRANSFER, e.message ?: e.javaClass.simpleName)
                return
            }
        }
    }

    /**
     * Fetches with OkHttp, using the policy's current timeout for both connect and read, whereas
     * thin-downloadmanager itself downloads through HttpURLConnection.
     */
    private fun transfer(request: DownloadRequest, file: File, timeoutMs: Int) {
        val call = client.newBuilder()
            .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
            .newCall(Request.Builder().url(request.uri.toString()).build())
        call.execute().use { response ->
            if (!response.isSuccessful) {
                throw HttpStatusException(response.code(), "HTTP ${response.code()} ${response.message()}")
            }
            val body = response.body() ?: throw IOException("The response has no body")
            val total = body.contentLength()
            file.parentFile?.mkdirs()
            var written = 0L
            var reportedPercent = -1
            body.byteStream().use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        written += count
                        val percent = if (total > 0) (written * 100 / total).toInt() else -1
                        if (percent != reportedPercent) {
                            reportedPercent = percent
                            val downloaded = written
                            mainThread.post {
                                request.statusListener?.onProgress(request, total, downloaded, percent)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun deliverFailure(request: DownloadRequest, code: Int, message: String?) {
        mainThread.post { request.statusListener?.onDownloadFailed(request, code, message) }
    }

    private class HttpStatusException(val code: Int, message: String) : IOException(message)

    private class DaemonThreads : ThreadFactory {
        private val count = AtomicInteger()

        override fun newThread(runnable: Runnable): Thread =
            Thread(runnable, "ThinDownloadManager-" + count.incrementAndGet()).apply { isDaemon = true }
    }

    private companion object {
        const val THREADS = 3
        const val BUFFER_SIZE = 8192

        /** The transfer failed after its retries, for a network or file error. */
        const val ERROR_TRANSFER = 1001

        const val ERROR_FILE = 1002
    }
}
