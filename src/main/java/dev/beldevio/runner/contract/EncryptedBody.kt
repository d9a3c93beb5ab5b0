/*
 * Encrypted payload held as serialized strings; an absent plainType decodes to null.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedBody(
    val alg: String,
    val nonce: String,
    val ciphertext: String,
    val keyId: String,
    val plainType: String? = null,
)
