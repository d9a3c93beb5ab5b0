/*
 * Models a decoded envelope as a closed set of cases, so a `when` over it can be exhaustive: Plain
 * holds a JSON body, Sealed holds encrypted payload fields with an optional signature, and Reject
 * holds only a reason.
 */
package dev.beldevio.mobile.data.protocol

import dev.beldevio.runner.contract.DeviceSignature
import kotlinx.serialization.json.JsonElement

/**
 * Strongly-typed view of a decoded envelope: shared header fields plus either a
 * plain or sealed message body, or a rejection.
 */
sealed class DecodedEnvelope {
    /**
     * Header fields are abstract so every case, including Reject, answers them without a cast.
     */
    abstract val type: String
    abstract val seq: Long
    abstract val taskId: String?
    abstract val sessionId: String?
    abstract val ackSeq: Long?
    abstract val raw: String

    /** Plain (non-E2E) message carrying its body as JSON. */
    data class Plain(
        override val type: String,
        override val seq: Long,
        override val taskId: String?,
        override val sessionId: String?,
        override val ackSeq: Long?,
        val msg: JsonElement,
        override val raw: String,
    ) : DecodedEnvelope()

    /** Sealed (E2E) message: nonce, ciphertext and key id, plus an optional signature. */
    data class Sealed(
        override val type: String,
        override val seq: Long,
        override val taskId: String?,
        override val sessionId: String?,
        override val ackSeq: Long?,
        val nonce: String,
        val ciphertext: String,
        val keyId: String,
        val plainType: String?,
        val sig: DeviceSignature?,
        override val raw: String,
    ) : DecodedEnvelope()

    /** Couldn't decode the envelope at all. */
    data class Reject(val why: String) : DecodedEnvelope() {
        /**
         * Reject fills the header with constants: type is "error", seq is 0, the ids and ackSeq
         * are null, and raw keeps no envelope text.
         */
        override val type: String = "error"
        override val seq: Long = 0
        override val taskId: String? = null
        override val sessionId: String? = null
        override val ackSeq: Long? = null
        override val raw: String = ""
    }
}
