/*
 * Checks which exception and message each HTTP error status becomes by running real ApiClient
 * calls against a loopback server. The server's handler takes the status code from the request
 * path. It sends JSON bodies for 422 and 503 and "{}" for every other status. failureOf builds a
 * client for the server's port and points an AccountRequest at /status/<code>.
 */
package com.ll100.leaf.client

import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** Every screen shows the message ApiRequest maps an HTTP error to; a real ApiClient call against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class ApiRequestErrorTest {
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which failureOf reads back from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val code = exchange.requestURI.path.removePrefix("/status/").toInt()
            val body = when (code) {
                422 -> """{"errors":{"phone":["格式不正确"]},"error_messages":["手机号格式不正确"]}"""
                503 -> """{"reason":"系统维护中"}"""
                else -> "{}"
            }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length counts UTF-8 bytes, not characters, because the Chinese text takes
            // several bytes per character.
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    private fun failureOf(code: Int): Throwable {
        val client = ApiClient(OkHttpClient(), "http://127.0.0.1:${server.address.port}", "test")
        val request = AccountRequest().apply { endpoint = "/status/$code" }
        // The call must fail: a successful answer leaves exceptionOrNull null, and the !! throws.
        val failure = runCatching { client.execute(request).blockingFirst() }.exceptionOrNull()!!
        // blockingFirst wraps an exception that is not a RuntimeException
        return if (failure.javaClass == RuntimeException::class.java && failure.cause != null) failure.cause!! else failure
    }

    @Test
    fun httpErrorsBecomeTheMessagesTheScreensShow() {
        assertTrue(failureOf(401) is ClientUnauthorizedException)
        val forbidden = failureOf(403)
        assertEquals("您当前没有权限进行此操作", forbidden.message)
        val invalid = failureOf(422)
        assertTrue(invalid is ClientRequestInvalidException)
        assertEquals("手机号格式不正确", invalid.message)
        assertEquals("系统维护中", failureOf(503).message)
        assertEquals("服务器错误, 请稍后重试. 如未解决请检查客户端版本.", failureOf(500).message)
    }
}
