/*
 * Pairs the access and refresh tokens with the access token's issue time and lifetime; expiry is
 * issuedAtMs plus expiresInSec × 1000, e.g. 1,000,000 + 3600 × 1000 = 4,600,000 ms.
 */
package dev.beldevio.mobile.domain.model

data class CloudTokens(
    val accessToken: String,
    val refreshToken: String,
    /** access token 만료까지 초. */
    val expiresInSec: Int,
    /** access token 을 발급받은 시각(epoch ms). */
    val issuedAtMs: Long,
)
