/*
 * Lists the error codes an Error can carry, serialized with kotlinx.serialization.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Constants encode by their names, so renaming one changes the wire value.
 */
@Serializable
enum class ErrorCode {
    protocolMismatch,
    decryptFailed,
    signatureInvalid,
    seqGapUnrecoverable,
    notPaired,
    capabilityMissing,
    routeDown,
    relayDegradedToPlaintextRefused,
    relayContainerMissing,
    artifactTooLarge,
    pairingMissing,
    pairingExpired,
    pairingUsed,
    pairingKeyMissing,
    pairingKeyInvalid,
    confirmationUnknown,
    badEnvelope,
    portOccupied,
}
