/*
 * Covers the three results of a pairing attempt: awaiting desktop approval, bound, or failed.
 */
package dev.beldevio.mobile.domain.repo

sealed interface PairingOutcome {
    data object AwaitDesktopApproval : PairingOutcome
    data class Bound(val backendName: String) : PairingOutcome
    data class Failed(val userMessage: String) : PairingOutcome
}
