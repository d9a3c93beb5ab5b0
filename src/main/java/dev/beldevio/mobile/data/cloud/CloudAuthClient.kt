/*
 * Sends the sign-in calls to a cloud account service over HTTP: fetching a captcha, requesting an
 * emailed code, verifying it for tokens, refreshing, logging out, and running authorised GETs.
 * Each auth method builds a JSON body and hands its own body parser to call. call sends the
 * request through exec, which turns OkHttp's asynchronous enqueue into a suspending call. A
 * non-2xx status goes to parseError together with the Retry-After header. Transport and parsing
 * exceptions become Failed through transportError, and CancellationException is always rethrown.
 */
package dev.beldevio.mobile.data.cloud

import dev.beldevio.mobile.domain.model.AuthCall
import dev.beldevio.mobile.domain.model.Captcha
import dev.beldevio.mobile.domain.model.CloudError
import dev.beldevio.mobile.domain.model.CloudGet
import dev.beldevio.mobile.domain.model.CloudTokens
import dev.beldevio.mobile.domain.repo.CloudAuth

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 云端账号认证的 HTTP 客户端：
 *
 * - 所有请求都带 `Accept: application/json`；经 `call` 发出的请求另带 `Content-Type: application/json`，
 *   POST 的请求体是 JSON（无体时发 `{}`）；
 * - 需要证明身份的 GET 由调用方传入 `accessToken` → `Authorization: Bearer <accessToken>`；
 * - **取消必须 propagate**：[CancellationException] 原样向上抛，其余传输 / 解析异常一律折叠成 Failed。
 */
class CloudAuthClient(
    private val http: OkHttpClient = defaultClient(),
    private val base: String = "https://cloud.example/api/v1",
    private val now: () -> Long = { System.currentTimeMillis() },
) : CloudAuth {

    // The parser only runs for 2xx responses. A body that parseCaptcha cannot read still becomes
    // Failed, with status 200 and an empty body.
    override suspend fun captcha(): AuthCall<Captcha> = call("GET", "/auth/captcha", null) { body ->
        // 200 但解不出验证码 ⇒ 报 Failed，让用户点一下重试
        parseCaptcha(body)?.let { AuthCall.Ok(it) }
            ?: AuthCall.Failed(CloudError(200, "", "验证码没拿全，点一下重试", null, null))
    }

    // Success needs both a 2xx status and parseOk(body) returning true. Otherwise the raw body
    // goes to parseError with status 200.
    override suspend fun requestCode(
        email: String,
        captchaId: String,
        captchaAnswer: String,
    ): AuthCall<Unit> = call(
        "POST",
        "/auth/code/request",
        buildJsonObject {
            // Email and captcha answer are trimmed before sending, but captchaId is sent exactly
            // as given.
            put("email", email.trim())
            put("captchaId", captchaId)
            put("captchaAnswer", captchaAnswer.trim())
        },
    ) { body ->
        // 成功体里只看 `ok`；不成立时归成 Failed
        if (parseOk(body)) AuthCall.Ok(Unit) else AuthCall.Failed(parseError(http = 200, body = body))
    }

    // If a 2xx body yields no tokens, the result is a fixed Failed message, not a parseError
    // result.
    override suspend fun verify(
        email: String,
        code: String,
        deviceName: String,
    ): AuthCall<CloudTokens> = call(
        "POST",
        "/auth/code/verify",
        buildJsonObject {
            put("email", email.trim())
            put("code", code.trim())
            // client is always the literal "mobile", and deviceName is sent untrimmed, unlike
            // email and code.
            put("client", "mobile")
            put("deviceName", deviceName)
        },
    ) { body ->
        // 200 但解不出 token ⇒ 报登录未完成
        parseTokens(body, now())?.let { AuthCall.Ok(it) }
            ?: AuthCall.Failed(
                CloudError(
                    http = 200,
                    code = "",
                    message = "登录没完成：服务端还没给手机端发长效凭证，请稍后再试或联系支持",
                    requestId = null,
                    retryAfterSec = null,
                ),
            )
    }

    // Unlike verify, a 2xx body with no parseable tokens goes through parseError with status 200,
    // so the error text comes from the body.
    override suspend fun refresh(refreshToken: String): AuthCall<CloudTokens> = call(
        "POST",
        "/auth/refresh",
        buildJsonObject { put("refreshToken", refreshToken) },
    ) { body ->
        parseTokens(body, now())?.let { AuthCall.Ok(it) }
            ?: AuthCall.Failed(parseError(http = 200, body = body))
    }

    // Any 2xx status counts as success. Non-2xx responses and transport failures still return
    // Failed through call.
    override suspend fun logout(refreshToken: String): AuthCall<Unit> = call(
        "POST",
        "/auth/logout",
        buildJsonObject { put("refreshToken", refreshToken) },
    ) {
        // 不校验响应体，2xx 即算成功
        AuthCall.Ok(Unit)
    }

    override suspend fun get(path: String, accessToken: String): CloudGet {
        val req = Request.Builder()
            .url("$base/$path")
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "application/json")
            .get()
            .build()
        // A return inside the catch exits get early, so the destructured values only exist after a
        // completed exchange.
        val (status, body, retryAfter) =
            try {
                exec(req)
            } catch (e: CancellationException) {
                throw e // 宿主取消原样上抛
            } catch (e: Throwable) {
                return CloudGet.Failed(transportError(e))
            }
        // 解析侧的异常同样折叠成受控结果
        return try {
            // The raw body is returned untouched on 2xx. The try turns an exception from
            // parseError into Failed.
            if (status in 200..299) CloudGet.Ok(body) else CloudGet.Failed(parseError(status, body, retryAfter))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CloudGet.Failed(transportError(e))
        }
    }

    // Any method other than "POST" leaves the builder's default GET and ignores body. The
    // Content-Type header is still sent in that case.
    private suspend fun <T> call(
        method: String,
        path: String,
        body: JsonObject?,
        parse: (String) -> AuthCall<T>,
    ): AuthCall<T> {
        val req = Request.Builder()
            .url("$base$path")
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .apply {
                if (method == "POST") {
                    // A null body on POST is sent as "{}", so the request always carries a JSON
                    // object.
                    post((body?.toString() ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
                }
            }
            .build()
        // 传输失败折叠成 Failed；CancellationException 原样上抛，不吞取消
        val (status, body2, retryAfter) =
            try {
                exec(req)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                return AuthCall.Failed(transportError(e))
            }
        // 解析侧的异常同样折叠成受控结果
        return try {
            // parse runs only for 2xx responses. It sits inside the try, so a throwing parser
            // yields Failed instead of escaping to the caller.
            if (status in 200..299) parse(body2) else AuthCall.Failed(parseError(status, body2, retryAfter))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AuthCall.Failed(transportError(e))
        }
    }

    /** 执行请求并把响应体整段读完；协程取消时同时取消 OkHttp 调用。返回（状态码, 响应体, Retry-After）。 */
    private suspend fun exec(req: Request): Triple<Int, String, String?> =
        suspendCancellableCoroutine { cont ->
            val call = http.newCall(req)
            // Cancelling the coroutine also cancels the OkHttp call. The isCancelled checks in
            // both callbacks then skip resuming.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isCancelled) return // 已取消就不再 resume
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // 读响应体本身也可能失败，一并收进 Result
                    val outcome = runCatching {
                        // use closes the response even if string() throws. A missing body becomes
                        // "", and Retry-After is null when the header is absent.
                        response.use { Triple(it.code, it.body?.string().orEmpty(), it.header("Retry-After")) }
                    }
                    if (cont.isCancelled) return // 已取消就不再 resume
                    // 读体失败包成 IOException，只带异常类名
                    outcome.apply {
                        // A failed read is rewrapped as an IOException that names only the
                        // exception class, with the original kept as cause. Otherwise the
                        // coroutine resumes with the successful Triple.
                        exceptionOrNull()?.let { cont.resumeWithException(IOException("读不回包：" + it.javaClass.simpleName, it)) }
                            ?: cont.resumeWith(this)
                    }
                }
            })
        }

    // defaultClient is the default value of the http constructor parameter, so every client built
    // without its own OkHttpClient uses these timeouts.
    companion object {
        // 默认超时：连接 15s，读写各 30s
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }
}
