package dev.beldevio.mobile.domain.model

/** The single, first-class "what can I do right now" state the UI binds to. */
sealed interface ConnectionState {
    /** No host paired yet. */
    data object Unpaired : ConnectionState

    /** A pairing handshake/ceremony is in progress. */
    data object Pairing : ConnectionState

    data class Connected(
        val route: RouteKind,
        val backend: BackendType,
        val backendName: String,
    ) : ConnectionState

    data class Reconnecting(val attempt: Int, val lastRoute: RouteKind?) : ConnectionState

    data class Offline(val reason: String) : ConnectionState

    /** Host fingerprint changed — user must re-verify. */
    data class KeyMismatch(val backendName: String) : ConnectionState
}
