// Part of the stand-in backend (see StubBackend): resetting a forgotten password by SMS, the account upgrade (a phone
// confirmed by SMS), the captcha asked before a number gets codes too often, and the app's release downloads.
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
        // An account that must upgrade confirms the code sent to its phone; the upgraded account gets a new session.
        b.route("PATCH", "/v3/account/upgrade") { call ->
            val user = call.user!!
            if (!b.confirmSms(user.getAsJsonObject("account").get("phone")?.asString, call.form("sms_confirmation_answer"))) {
                return@route invalid("sms_confirmation_answer", "不正确", "验证码不正确")
            }
            user.remove("require_upgrade")
            b.issueSession(user.get("id").asLong)
        }
        // The captcha's picture: the digits of its answer.
        b.route("GET", "/captchas/{file}", authenticated = false) { call ->
            val answer = b.captchas[call.params["file"]!!.removeSuffix(".png")] ?: return@route Reply(404, "{}")
            Reply(200, "", "image/png", digitsPng(answer))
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

    /** 412: the number asks for codes too often; a new captcha (its key, and where its picture is) must be answered first */
    fun captchaRequired(b: StubBackend, call: StubBackend.Call): Reply {
        val key = java.util.UUID.randomUUID().toString()
        b.captchas[key] = (1000 + java.util.Random().nextInt(9000)).toString()
        val url = "http://${call.headers["host"]}/captchas/$key.png"
        val body = JsonObject().apply { addProperty("captcha_key", key); addProperty("captcha_image_url", url) }
        return Reply(412, body.toString(), headers = mapOf("Captcha-Key" to key, "Captcha-Image-Url" to url))
    }

    /** [digits] drawn dark on white in a 3x5 dot font, 6 px a dot */
    private fun digitsPng(digits: String): ByteArray {
        val glyphs = intArrayOf(0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF)
        val image = java.awt.image.BufferedImage((digits.length * 4 + 1) * 6, 7 * 6, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, 0xFFFFFF)
        digits.forEachIndexed { i, c ->
            for (bit in 0 until 15) if (glyphs[c - '0'] shr (14 - bit) and 1 == 1) {
                for (dx in 0 until 6) for (dy in 0 until 6) image.setRGB(((i * 4 + 1 + bit % 3) * 6) + dx, ((1 + bit / 3) * 6) + dy, 0x212121)
            }
        }
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun invalid(field: String, message: String, fullMessage: String) = json(JsonObject().apply {
        add("errors", JsonObject().apply { add(field, JsonArray().apply { add(message) }) })
        add("error_messages", JsonArray().apply { add(fullMessage) })
    }, 422)
}
