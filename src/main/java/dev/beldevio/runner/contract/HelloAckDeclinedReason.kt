/*
 * Reasons a hello is declined; HelloAckDeclined carries one.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes its encoded value.
 */
@Serializable
enum class HelloAckDeclinedReason {
    protocolMismatch,
    notPaired,
    revoked,
    capabilityMissing,
}
