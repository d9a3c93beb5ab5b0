package dev.beldevio.mobile.domain.state

import dev.beldevio.mobile.domain.model.RouteKind

/**
 * Events driving `ConnectionStateMachine`, the phone↔backend routing / pairing layer.
 * Kept separate from the `TaskStateMachine` events (`TaskEvent`).
 */
sealed class ConnectEvent {
    /** Start first-time pairing → Pairing. */
    data object StartPairing : ConnectEvent()

    /**
     * Pairing/auto-discovery succeeded on [route] toward [backendName].
     * Any state → Connected.
     */
    data class Paired(val route: RouteKind, val backendName: String) : ConnectEvent()

    /** Routing decision changed while live (e.g. LAN↔Cloud failover). */
    data class RouteChanged(val route: RouteKind) : ConnectEvent()

    /** The active link broke. Connected → Reconnecting(attempt=1, route). */
    data object LinkLost : ConnectEvent()

    /** A retry fires. Reconnecting attempt=n; attempt 13 (n>12) → Offline. */
    data class RetryScheduled(val attempt: Int) : ConnectEvent()

    /** Give up reconnecting. Any state → Offline(reason). */
    data class GiveUp(val reason: String) : ConnectEvent()

    /** E2E key fingerprints diverged. Any state → KeyMismatch(backendName). */
    data class KeyOutOfSync(val backendName: String) : ConnectEvent()

    /** Unpair / forget the device. Any state → Unpaired. */
    data object Unpair : ConnectEvent()
}
