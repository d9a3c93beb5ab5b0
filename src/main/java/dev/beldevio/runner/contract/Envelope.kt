/*
 * Wraps a payload with version, sequence, acknowledgement, id, timestamp, encryption flag and
 * optional signature metadata for serialization.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be present when decoding, while defaulted ones may be omitted.
 */
@Serializable
data class Envelope(
    val v: String = "1.0.0", // protocol version
    val type: String,
    val seq: Long,
    val ackSeq: Long? = null,
    val taskId: String? = null,
    val sessionId: String? = null,
    val ts: Long,
    val payload: Payload,
    val encrypted: Boolean,
    val sig: DeviceSignature? = null
)
