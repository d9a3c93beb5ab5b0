package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/** Payload describing why a hello was declined. */
@Serializable
data class HelloAckDeclined(
    val reason: HelloAckDeclinedReason,
    /** Optional human-readable detail. */
    val detail: String? = null,
)
