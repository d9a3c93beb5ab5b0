package dev.beldevio.mobile.domain.model

/**
 * 계정 로그인 상태.
 */
data class CloudSession(
    val email: String,
    val deviceName: String,
    val tokens: CloudTokens,
)
