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

    class Reply(val code: Int, val body: String, val contentType: String = "application/json", val bytes: ByteArray? = null,
                val headers: Map<String, String> = emptyMap())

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

    /** workathons given to any of the classes and not archived, each once, newest published first (of those published together, the last stored) */
    fun workathonsOf(vararg clazzIds: Long): List<JsonObject> = state.getAsJsonArray("workathons").map { it.asJsonObject }
        .filter { w -> w.get("archived")?.asBoolean != true && w.getAsJsonArray("clazz_ids").any { it.asLong in clazzIds } }.reversed()
        .sortedByDescending { java.time.OffsetDateTime.parse(it.getAsJsonObject("workathon").get("published_at").asString) }

    /** a page of a list: at most [limit] rows that follow, in the list's order, the row that [beforeRowId] names (from the first when it names none) */
    fun page(rows: List<JsonObject>, beforeRowId: String?, limit: Int, rowId: (JsonObject) -> String = { it.get("row_id").asString }): List<JsonObject> {
        val start = if (beforeRowId.isNullOrEmpty()) 0 else rows.indexOfFirst { rowId(it) == beforeRowId }.let { if (it < 0) rows.size else it + 1 }
        return rows.drop(start).take(limit)
    }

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
            // a seeded account may have to confirm its phone (or bind one) before it is used: until then each sign-in says so
            addProperty("require_upgrade", user(userId).get("require_upgrade")?.asBoolean == true)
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
        val bytes = reply.bytes ?: reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.contentType + "; charset=utf-8")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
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
        val raw = exchange.requestBody.readBytes()
        val body = raw.toString(Charsets.UTF_8)
        // the app's multipart bodies come as OkHttp builds them by default: multipart/mixed, with form-data parts
        val form = if (contentType.startsWith("application/x-www-form-urlencoded")) parsePairs(body)
            else if (contentType.startsWith("multipart/")) parseMultipart(contentType, raw) else emptyMap()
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
                // the app sends the account revision it holds; an older one is answered "outdated" (it reloads the account)
                val revision = headers["x-account-revision"]
                if (revision != null && revision != user.getAsJsonObject("account").get("revision").asString) {
                    outdatedAnswers.add("$method $path")
                    return Reply(406, "{\"error\":\"account_outdated\"}")
                }
            }
            return route.handler(Call(method, path, query, form, headers, params, user))
        }
        println("stub backend: no handler for $method $path")
        return Reply(404, "{\"reason\":\"no such endpoint: $method $path\"}")
    }

    /** The SMS gateway's stand-in: each code "sent" by POST /v3/sms_confirmations, as phone -> latest code. */
    val smsSent: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** when each phone was last sent a code, and the captchas asked (key -> answer) before a phone gets another one soon after */
    val smsSentAt: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()
    val captchas: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** true when [answer] is the latest code sent to [phone]; a right answer is used up */
    fun confirmSms(phone: String?, answer: String?): Boolean =
        phone != null && answer != null && answer.isNotEmpty() && smsSent.remove(phone, answer)

    /** A test's own call: gives [userId] a paid membership for [ticketCode] until [expiredOn] (the seed gives none). */
    fun grantMembership(userId: Long, ticketCode: String, expiredOn: String = "2099-12-31T00:00:00+08:00") {
        val account = user(userId).getAsJsonObject("account")
        // the new one goes first: the app reads the first subscription that names the ticket code
        val earlier = account.getAsJsonArray("subscriptions").deepCopy()
        account.add("subscriptions", JsonArray())
        account.getAsJsonArray("subscriptions").add(JsonObject().apply {
            addProperty("id", 4000 + userId)
            addProperty("user_id", userId)
            addProperty("name", "会员")
            addProperty("is_expired", false)
            addProperty("expired_on", expiredOn)
            add("ticket_codes", JsonArray().apply { add(ticketCode) })
        })
        account.getAsJsonArray("subscriptions").addAll(earlier)
    }

    /** true when the request carries the Basic credentials of the seed's [client] (the app's, or its push client's) */
    fun clientAuthenticated(call: Call, client: String = "client"): Boolean {
        val auth = call.headers["authorization"] ?: return false
        if (!auth.startsWith("Basic ")) return false
        val pair = String(Base64.getDecoder().decode(auth.removePrefix("Basic ")))
        val clients = state.getAsJsonObject(client)
        return pair == clients.get("id").asString + ":" + clients.get("secret").asString
    }

    // -- teacher material and question bag --
    /** the teacher's teacherships: the primary one, then the seed's other ones of the same teacher */
    fun teachershipsOf(user: JsonObject): List<JsonObject> {
        val primary = user.getAsJsonObject("account").getAsJsonObject("teacher_extra").getAsJsonObject("primary_teachership")
        return listOf(primary) + (state.getAsJsonArray("teacherships")?.map { it.asJsonObject } ?: emptyList())
            .filter { it.getAsJsonObject("teacher").get("id") == primary.getAsJsonObject("teacher").get("id") && it.get("id") != primary.get("id") }
    }

    // --- sign-in area: password resets, push-server devices and app releases ---
    private val resets = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** reset token -> user id, issued by POST /v3/forget_passwords/confirm and used up by the reset */
    fun passwordResets(): MutableMap<String, Long> = resets

    /** Ends every session of [userId] (access and refresh tokens), as the server does when the password is reset. */
    fun revokeSessionsOf(userId: Long) {
        synchronized(this) {
            accessTokens.values.removeAll { it == userId }
            refreshTokens.values.removeAll { it == userId }
        }
    }

    /** Lets every access token of [userId] expire; its refresh tokens stay valid. */
    fun expireAccessTokensOf(userId: Long) {
        synchronized(this) { accessTokens.values.removeAll { it == userId } }
    }

    /** the requests answered "account outdated" (406), "METHOD /path", in order */
    val outdatedAnswers: MutableList<String> = CopyOnWriteArrayList()

    /** push-server device token -> the app revision the device registered with */
    val deviceRevisions: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()

    /** push-server device token -> the topics / the pusher it last bound */
    val deviceTopics: MutableMap<String, List<String>> = java.util.concurrent.ConcurrentHashMap()
    val devicePushers: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    val devicePushTokens: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Publishes a release of the app, as the release server's operator does; older devices are offered it. */
    fun publishRelease(id: Long, version: String, revision: Long, changelogs: String) {
        state.getAsJsonArray("app_releases").add(JsonObject().apply {
            addProperty("id", id)
            addProperty("version", version)
            addProperty("revision", revision)
            addProperty("changelogs", changelogs)
            addProperty("published_on", "2026-12-01T00:00:00+08:00")
        })
    }

    // ---- me tabs (i12): uploaded files, multipart bodies, the signed-in user on endpoints open to all ----
    /** files uploaded in multipart bodies, by the path GET /uploads/{name} serves them under */
    val uploads: MutableMap<String, ByteArray> = java.util.concurrent.ConcurrentHashMap()

    /** the fields of a multipart body; a file part is kept in [uploads] and its field holds the path it is served under */
    fun parseMultipart(contentType: String, raw: ByteArray): Map<String, List<String>> {
        val boundary = "--" + contentType.substringAfter("boundary=").trim('"')
        val text = String(raw, Charsets.ISO_8859_1)
        val result = LinkedHashMap<String, MutableList<String>>()
        for (part in text.split(boundary).drop(1).dropLast(1)) {
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val value = if (headers.contains("filename=")) {
                val path = "/uploads/" + UUID.randomUUID() + "-" + name
                uploads[path] = content.toByteArray(Charsets.ISO_8859_1)
                path
            } else String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            result.getOrPut(name) { ArrayList() }.add(value)
        }
        return result
    }

    /** the user whose bearer token [call] carries, also on routes that don't require one */
    fun bearerUser(call: Call): JsonObject? =
        synchronized(this) { accessTokens[call.headers["authorization"]?.removePrefix("Bearer ")] }?.let { user(it) }

    companion object {
        val gson = Gson()

        fun json(element: JsonElement, code: Int = 200) = Reply(code, element.toString())

        fun invalidGrant() = Reply(400, "{\"error\":\"invalid_grant\"}")

        /** a 422 in the app's ValidationErrors form: the field's messages, and the messages to show */
        fun unprocessable(field: String, message: String) = Reply(422, JsonObject().apply {
            add("errors", JsonObject().apply { add(field, JsonArray().apply { add(message) }) })
            add("error_messages", JsonArray().apply { add(message) })
        }.toString())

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
