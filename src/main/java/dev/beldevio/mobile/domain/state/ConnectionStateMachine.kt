/*
 * Folds connection events into one held ConnectionState. Callers pass each event to on, which
 * swaps in the reducer's result and returns it. Paired, GiveUp, KeyOutOfSync and Unpair take
 * effect from any state, while StartPairing, RouteChanged, LinkLost and RetryScheduled only act in
 * specific states and are otherwise ignored. canSendTasks reads the current state, so it reflects
 * the last event applied.
 */
package dev.beldevio.mobile.domain.state

import dev.beldevio.mobile.domain.model.BackendType
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.RouteKind

/**
 * Phone ↔ backend routing / connection / pairing state machine.
 *
 * A pure-Kotlin strict reducer over [ConnectEvent].
 */
class ConnectionStateMachine(initial: ConnectionState = ConnectionState.Unpaired) {
    var state: ConnectionState = initial
        private set

    fun on(event: ConnectEvent): ConnectionState {
        state = reduce(state, event)
        return state
    }

    // Strict reducer: unmatched (state, event) pairs return `current` unchanged.
    private fun reduce(current: ConnectionState, event: ConnectEvent): ConnectionState = when (event) {
        ConnectEvent.StartPairing -> when (current) {
            is ConnectionState.Unpaired, is ConnectionState.Offline -> ConnectionState.Pairing
            else -> current
        }
        is ConnectEvent.Paired -> ConnectionState.Connected(
            route = event.route,
            backend = backendForRoute(event.route),
            backendName = event.backendName,
        )
        is ConnectEvent.RouteChanged -> when (current) {
            is ConnectionState.Connected -> current.copy(route = event.route)
            else -> current
        }
        // LinkLost acts only on Connected and starts Reconnecting at attempt 1 on the last route.
        // After that, RetryScheduled(12) keeps Reconnecting at attempt 12, while
        // RetryScheduled(13) turns it into Offline.
        ConnectEvent.LinkLost -> when (current) {
            is ConnectionState.Connected -> ConnectionState.Reconnecting(attempt = 1, lastRoute = current.route)
            else -> current
        }
        is ConnectEvent.RetryScheduled -> when (current) {
            is ConnectionState.Reconnecting ->
                if (event.attempt > 12) ConnectionState.Offline("重连 12 次仍不可达")
                else current.copy(attempt = event.attempt)
            else -> current
        }
        is ConnectEvent.GiveUp -> ConnectionState.Offline(event.reason)
        is ConnectEvent.KeyOutOfSync -> ConnectionState.KeyMismatch(event.backendName)
        ConnectEvent.Unpair -> ConnectionState.Unpaired
    }

    /**
     * Every route maps to DESKTOP. RouteChanged copies only the route, so the backend chosen at
     * pairing stays the same.
     */
    private fun backendForRoute(route: RouteKind): BackendType = when (route) {
        RouteKind.LAN -> BackendType.DESKTOP
        RouteKind.CLOUD_RELAY, RouteKind.SELF_HOSTED_RELAY -> BackendType.DESKTOP
    }

    /**
     * True only while Connected, so Reconnecting, Pairing and KeyMismatch all block sending.
     */
    fun canSendTasks(): Boolean = state is ConnectionState.Connected
}
