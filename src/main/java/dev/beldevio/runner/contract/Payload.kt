package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Message payload: either an encrypted body or a plaintext message.
 */
@Serializable
data class Payload(
    /**
     * Encrypted body. See [EncryptedBody].
     */
    val enc: EncryptedBody? = null,
    /**
     * Plaintext message, kept as a [JsonElement] so callers can decode it
     * into whichever concrete type they need.
     */
    val msg: JsonElement? = null,
)
