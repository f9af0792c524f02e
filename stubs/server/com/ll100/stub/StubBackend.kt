// Stand-in for the app's backend server, which can't be had here: a loopback HTTP server with in-memory state seeded
// from stubs/server/seed.json, one handler per endpoint that a client/*Request of the app calls. Answers are computed
// from the request and the stored state; only the endpoints and fields the app reads.
package com.ll100.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class StubBackend(seedFile: File = File("stubs/server/seed.json")) {
    class Call(val method: String, val path: String, val query: Map<String, List<String>>, val form: Map<String, List<String>>,
               val headers: Map<String, String>, val params: Map<String, String>, val user: JsonObject?) {
        fun form(name: String) = form[name]?.firstOrNull()
        fun query(name: String) = query[name]?.firstOrNull()
    }

    class Reply(val code: Int, val body: String, val contentType: String = "application/json")

    private class Route(val method: String, val pattern: Regex, val names: List<String>, val authenticated: Boolean,
                        val handler: (Call) -> Reply)

    val state: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    /** access token -> user id; refresh token -> user id */
    private val accessTokens = HashMap<String, Long>()
    private val refreshTokens = HashMap<String, Long>()
    /** every request served, "METHOD /path", in order */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    private val routes = ArrayList<Route>()
    private var server: HttpServer? = null

    init {
        Endpoints.register(this)
    }

    fun route(method: String, template: String, authenticated: Boolean = true, handler: (Call) -> Reply) {
        val names = Regex("\\{([a-z_]+)}").findAll(template).map { it.groupValues[1] }.toList()
        val pattern = Regex("^" + template.replace(Regex("\\{[a-z_]+}"), "([^/]+)") + "$")
        routes.add(Route(method, pattern, names, authenticated, handler))
    }

    fun start(port: Int): StubBackend {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { exchange -> serve(exchange) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    fun users(): List<JsonObject> = state.getAsJsonArray("users").map { it.asJsonObject }

    fun user(id: Long): JsonObject = users().first { it.get("id").asLong == id }

    /** workathons given to a class and not archived, newest first */
    fun workathonsOf(clazzId: Long): List<JsonObject> = state.getAsJsonArray("workathons").map { it.asJsonObject }
        .filter { w -> w.get("archived")?.asBoolean != true && w.getAsJsonArray("clazz_ids").any { it.asLong == clazzId } }.reversed()

    fun issueSession(userId: Long): Reply {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        synchronized(this) {
            accessTokens[access] = userId
            refreshTokens[refresh] = userId
        }
        return json(JsonObject().apply {
            addProperty("access_token", access)
            addProperty("refresh_token", refresh)
            addProperty("require_upgrade", false)
        })
    }

    fun revoke(accessToken: String?) {
        synchronized(this) { accessTokens.remove(accessToken) }
    }

    fun refresh(refreshToken: String?): Reply {
        val userId = synchronized(this) { refreshTokens.remove(refreshToken) } ?: return invalidGrant()
        return issueSession(userId)
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            handle(exchange)
        } catch (e: Exception) {
            Reply(500, JsonObject().apply { addProperty("reason", e.toString()) }.toString())
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.contentType + "; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun handle(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        requests.add("$method $path")
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
        val query = parsePairs(exchange.requestURI.rawQuery)
        val contentType = headers["content-type"] ?: ""
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val form = if (contentType.startsWith("application/x-www-form-urlencoded")) parsePairs(body) else emptyMap()
        for (route in routes) {
            if (route.method != method) continue
            val m = route.pattern.find(path) ?: continue
            val params = route.names.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
            var user: JsonObject? = null
            if (route.authenticated) {
                val auth = headers["authorization"] ?: ""
                val userId = synchronized(this) { accessTokens[auth.removePrefix("Bearer ")] }
                    ?: return Reply(401, "{\"error\":\"invalid_token\"}")
                user = user(userId)
            }
            return route.handler(Call(method, path, query, form, headers, params, user))
        }
        println("stub backend: no handler for $method $path")
        return Reply(404, "{\"reason\":\"no such endpoint: $method $path\"}")
    }

    /** The SMS gateway's stand-in: each code "sent" by POST /v3/sms_confirmations, as phone -> latest code. */
    val smsSent: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** true when [answer] is the latest code sent to [phone]; a right answer is used up */
    fun confirmSms(phone: String?, answer: String?): Boolean =
        phone != null && answer != null && answer.isNotEmpty() && smsSent.remove(phone, answer)

    /** A test's own call: gives [userId] a paid membership for [ticketCode] until [expiredOn] (the seed gives none). */
    fun grantMembership(userId: Long, ticketCode: String, expiredOn: String = "2099-12-31T00:00:00+08:00") {
        val account = user(userId).getAsJsonObject("account")
        account.getAsJsonArray("subscriptions").add(JsonObject().apply {
            addProperty("id", 4000 + userId)
            addProperty("user_id", userId)
            addProperty("name", "会员")
            addProperty("is_expired", false)
            addProperty("expired_on", expiredOn)
            add("ticket_codes", JsonArray().apply { add(ticketCode) })
        })
    }

    /** true when the request carries the app's Basic client credentials from settings.properties */
    fun clientAuthenticated(call: Call): Boolean {
        val auth = call.headers["authorization"] ?: return false
        if (!auth.startsWith("Basic ")) return false
        val pair = String(Base64.getDecoder().decode(auth.removePrefix("Basic ")))
        val clients = state.getAsJsonObject("client")
        return pair == clients.get("id").asString + ":" + clients.get("secret").asString
    }

    companion object {
        val gson = Gson()

        fun json(element: JsonElement, code: Int = 200) = Reply(code, element.toString())

        fun invalidGrant() = Reply(400, "{\"error\":\"invalid_grant\"}")

        fun unprocessable(field: String, message: String) =
            Reply(422, JsonObject().apply { add(field, JsonArray().apply { add(message) }) }.toString())

        fun parsePairs(text: String?): Map<String, List<String>> {
            if (text.isNullOrEmpty()) return emptyMap()
            val result = LinkedHashMap<String, MutableList<String>>()
            for (pair in text.split("&")) {
                if (pair.isEmpty()) continue
                val i = pair.indexOf('=')
                val key = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
                val value = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
                result.getOrPut(key) { ArrayList() }.add(value)
            }
            return result
        }

        /** the port of LEAF_API_BASE_URL in the app's settings.properties */
        fun configuredPort(settings: File = File("src/main/assets/settings.properties")): Int {
            val props = java.util.Properties()
            settings.inputStream().use { props.load(it) }
            return java.net.URI(props.getProperty("LEAF_API_BASE_URL")).port
        }
    }
}
