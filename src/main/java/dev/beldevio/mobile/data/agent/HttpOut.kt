/*
 * Holds one request's outcome. For example, code 204 counts as ok, while 304 or any non-null error
 * does not.
 */
package dev.beldevio.mobile.data.agent

/** 一次 HTTP 请求的结果；只有没有错误且状态码为 2xx 时才算 ok。 */
internal data class HttpOut(
    val code: Int,
    val body: String,
    val contentType: String,
    val finalUrl: String,
    val error: String?,
) {
    val ok: Boolean get() = error == null && code in 200..299
}
