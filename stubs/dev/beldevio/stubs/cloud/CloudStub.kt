/*
 * Stands in for the cloud account service behind CloudAuthClient (base ".../api/v1"): an image
 * captcha, an e-mailed sign-in code (printed to this stand-in's own output instead of mailed),
 * tokens for the right code, refresh with rotation, logout, and the signed-in user's subscription
 * and usage. Errors come back as AuthWire.parseError reads them: a JSON body with code / message /
 * requestId, and a Retry-After header when a code is asked for again too soon.
 */
package dev.beldevio.stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The sign-in service on loopback. [plans] gives a plan per e-mail (others are "free");
 * [accessTtlSec] is the access token's life; [clock] is the server's own time, so a test can
 * let a token lapse on the server side only. Every code and captcha answer goes to [log].
 */
class CloudStub(
    port: Int = 0,
    private val plans: Map<String, String> = emptyMap(),
    private val accessTtlSec: Int = 900,
    private val clock: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = ::println,
) : AutoCloseable {

    private class Access(val email: String, val expiresAtMs: Long)

    private val rnd = SecureRandom()
    private val captchas = HashMap<String, String>()          // id → answer
    private val codes = HashMap<String, Pair<String, Long>>()  // email → code, sent at
    private val access = HashMap<String, Access>()             // access token → holder
    private val refresh = HashMap<String, String>()            // refresh token → email
    private val used = HashMap<String, Double>()               // email → credits used

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port/api/v1"

    init {
        server.createContext("/api/v1/") { ex -> synchronized(this) { route(ex) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/api/v1")
            val post = ex.requestMethod == "POST"
            when {
                path == "/auth/captcha" && !post -> captcha(ex)
                path == "/auth/code/request" && post -> requestCode(ex, body(ex))
                path == "/auth/code/verify" && post -> verify(ex, body(ex))
                path == "/auth/refresh" && post -> refresh(ex, body(ex))
                path == "/auth/logout" && post -> logout(ex, body(ex))
                path == "/subscription" && !post -> authed(ex) { email -> subscription(email) }
                path == "/usage" && !post -> authed(ex) { email -> usage(email) }
                else -> error(ex, 404, "NOT_FOUND", "没有这个接口")
            }
        } catch (e: Exception) {
            error(ex, 500, "INTERNAL", "stand-in: ${e.javaClass.simpleName}")
        }
    }

    private fun captcha(ex: HttpExchange) {
        val id = UUID.randomUUID().toString()
        val answer = digits(4)
        captchas[id] = answer
        log("captcha $id answer $answer")
        send(ex, 200, buildJsonObject {
            put("id", id)
            put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(answer)))
        })
    }

    private fun requestCode(ex: HttpExchange, b: JsonObject) {
        val email = b.s("email").lowercase()
        // A captcha is good for one try, right or wrong.
        val answer = captchas.remove(b.s("captchaId"))
        if (answer == null || answer != b.s("captchaAnswer")) {
            return error(ex, 400, "AUTH_INVALID", "图形验证码不对，换一张再试")
        }
        val last = codes[email]
        if (last != null) {
            val waitSec = ((last.second + 60_000 - clock()) / 1000).toInt()
            if (waitSec > 0) return error(ex, 429, "RATE_LIMITED", "发得太勤了，${waitSec} 秒后再试", retryAfter = waitSec)
        }
        val code = digits(6)
        codes[email] = code to clock()
        log("code for $email: $code")
        send(ex, 200, buildJsonObject { put("ok", true) })
    }

    private fun verify(ex: HttpExchange, b: JsonObject) {
        val email = b.s("email").lowercase()
        val sent = codes[email]
        if (sent == null || sent.first != b.s("code")) return error(ex, 400, "CODE_INVALID", "验证码不对或已过期")
        codes.remove(email)
        send(ex, 200, issue(email))
    }

    private fun refresh(ex: HttpExchange, b: JsonObject) {
        // Rotation: the old refresh token is spent by its use; access tokens live out their time.
        val email = refresh.remove(b.s("refreshToken")) ?: return error(ex, 401, "REFRESH_INVALID", "登录已失效，请重新登录")
        send(ex, 200, issue(email))
    }

    private fun logout(ex: HttpExchange, b: JsonObject) {
        refresh.remove(b.s("refreshToken"))?.let { email -> access.values.removeIf { it.email == email } }
        send(ex, 200, buildJsonObject { put("ok", true) })
    }

    private fun authed(ex: HttpExchange, answer: (String) -> JsonObject) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val a = access[token] ?: return error(ex, 401, "AUTH_INVALID", "请先登录")
        if (clock() >= a.expiresAtMs) return error(ex, 401, "AUTH_EXPIRED", "登录凭证过期了")
        send(ex, 200, answer(a.email))
    }

    private fun planOf(email: String) = plans[email] ?: "free"

    private fun subscription(email: String) = buildJsonObject {
        put("plan", planOf(email))
        put("status", "active")
        put("periodEnd", Instant.ofEpochMilli(clock() + 30L * 86_400_000).toString())
    }

    private fun usage(email: String) = buildJsonObject {
        put("plan", planOf(email))
        put("creditsUsed", used[email] ?: 0.0)
        put("creditsLimit", if (planOf(email) == "pro") 1000.0 else 100.0)
    }

    private fun issue(email: String): JsonObject {
        val at = token()
        val rt = token()
        access[at] = Access(email, clock() + accessTtlSec * 1000L)
        refresh[rt] = email
        return buildJsonObject {
            put("accessToken", at)
            put("refreshToken", rt)
            put("expiresIn", accessTtlSec)
        }
    }

    // ── plumbing ──

    private fun body(ex: HttpExchange): JsonObject =
        runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as? JsonObject }.getOrNull()
            ?: JsonObject(emptyMap())

    private fun JsonObject.s(key: String): String = ((this[key] as? JsonPrimitive)?.content ?: "").trim()

    private fun error(ex: HttpExchange, status: Int, code: String, message: String, retryAfter: Int? = null) {
        retryAfter?.let { ex.responseHeaders.set("Retry-After", it.toString()) }
        send(ex, status, buildJsonObject {
            put("code", code)
            put("message", message)
            put("requestId", UUID.randomUUID().toString())
        })
    }

    private fun send(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
        ex.responseBody.close()
    }

    private fun digits(n: Int) = (1..n).joinToString("") { rnd.nextInt(10).toString() }

    private fun token(): String = ByteArray(24).also(rnd::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** The answer drawn as seven-segment digits (no fonts needed), as PNG bytes. */
    private fun png(text: String): ByteArray {
        val img = BufferedImage(24 * text.length + 8, 40, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        g.color = Color.DARK_GRAY
        // Segments a..g as (x, y, w, h) in a 16x28 cell.
        val seg = arrayOf(
            intArrayOf(2, 0, 12, 3), intArrayOf(13, 2, 3, 12), intArrayOf(13, 14, 3, 12),
            intArrayOf(2, 25, 12, 3), intArrayOf(0, 14, 3, 12), intArrayOf(0, 2, 3, 12), intArrayOf(2, 12, 12, 3),
        )
        val on = arrayOf("abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg")
        text.forEachIndexed { i, ch ->
            on[ch - '0'].forEach { s -> val r = seg[s - 'a']; g.fillRect(8 + i * 24 + r[0], 6 + r[1], r[2], r[3]) }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
