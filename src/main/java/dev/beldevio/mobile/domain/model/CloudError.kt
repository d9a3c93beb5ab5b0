package dev.beldevio.mobile.domain.model

/**
 * A cloud-backend failure: the http status, the error `code`, a human
 * `message`, the `requestId` when present, and the retry delay in seconds
 * when present.
 */
data class CloudError(
    val http: Int,
    val code: String,
    val message: String,
    val requestId: String?,
    val retryAfterSec: Int?,
)
