// Part of the stand-in backend (see StubBackend): resetting a forgotten password by SMS, and the app's release
// downloads.
package com.ll100.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.json
import com.ll100.stub.StubBackend.Reply

object SessionEndpoints {
    fun register(b: StubBackend) {
        // The SMS code sent to an account's phone (POST /v3/sms_confirmations) is exchanged for a reset token.
        b.route("POST", "/v3/forget_passwords/confirm", authenticated = false) { call ->
            val phone = call.form("unconfirmed_phone")
            val user = b.users().firstOrNull { it.getAsJsonObject("account").get("phone")?.asString == phone }
                ?: return@route invalid("unconfirmed_phone", "未注册", "该手机号未注册")
            if (!b.confirmSms(phone, call.form("sms_confirmation_answer"))) {
                return@route invalid("sms_confirmation_answer", "不正确", "验证码不正确")
            }
            val token = java.util.UUID.randomUUID().toString()
            b.passwordResets()[token] = user.get("id").asLong
            json(JsonObject().apply { addProperty("reset_password_token", token) }, 201)
        }
        // Sets the new password of the account the token was issued for; the token is used up.
        b.route("PATCH", "/v3/reset_passwords/{id}/perform", authenticated = false) { call ->
            val password = call.form("password").orEmpty()
            if (password.isBlank()) return@route invalid("password", "不能为空", "新密码不能为空")
            if (password != call.form("password_confirmation")) {
                return@route invalid("password_confirmation", "与新密码不一致", "确认新密码与新密码不一致")
            }
            val userId = b.passwordResets().remove(call.params["id"]) ?: return@route Reply(404, "{}")
            b.user(userId).addProperty("password", password)
            b.revokeSessionsOf(userId)
            json(JsonObject())
        }
        // A release's APK: bytes made here from the release, as the app's download manager fetches them.
        b.route("GET", "/downloads/{file}", authenticated = false) { call ->
            val release = b.state.getAsJsonArray("app_releases").map { it.asJsonObject }
                .firstOrNull { "leaf-${it.get("version").asString}.apk" == call.params["file"] }
                ?: return@route Reply(404, "{}")
            Reply(200, apkBytes(release), "application/vnd.android.package-archive")
        }
    }

    /** The content of the APK the stand-in serves for [release]. */
    fun apkBytes(release: JsonObject): String =
        "PK stand-in APK of version ${release.get("version").asString} (${release.get("revision").asString})\n".repeat(2000)

    /** The releases of [releases] newer than [revision], newest first, as the push server's app_release answer lists them. */
    fun newReleases(releases: JsonArray, revision: Long, host: String?): JsonArray = JsonArray().apply {
        releases.map { it.asJsonObject }.filter { it.get("revision").asLong > revision }
            .sortedByDescending { it.get("revision").asLong }
            .forEach { r -> add(r.deepCopy().apply { addProperty("download_url", "http://$host/downloads/leaf-${r.get("version").asString}.apk") }) }
    }

    private fun invalid(field: String, message: String, fullMessage: String) = json(JsonObject().apply {
        add("errors", JsonObject().apply { add(field, JsonArray().apply { add(message) }) })
        add("error_messages", JsonArray().apply { add(fullMessage) })
    }, 422)
}
