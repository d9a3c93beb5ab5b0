/*
 * Mirrors each emitted connection state into the home model's state, and keeps any existing error
 * until the state is connected. After syncing devices, an offline state falls back to the cached
 * sessions and a restore attempt. A connected state saves the connection hint and starts a
 * background refresh, while an unpaired state clears the hint.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class ConnectionStateCollector(
    private val model: HomeViewModel,
    private val scope: CoroutineScope
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
            // Offline is the only state that sets offlineSnapshot; every other state resets it to
            // false.
            val isOffline = value is ConnectionState.Offline
            model._state.value = model._state.value.copy(
                connection = value,
                offlineSnapshot = isOffline,
                error = if (value is ConnectionState.Connected) null else model._state.value.error
            )
            model.syncDevices(value)
            // While offline, fall back to the locally cached sessions.
            if (isOffline) {
                val cached = model.snapshots.loadSessions()
                if (cached.isNotEmpty()) {
                    model._state.value =
                        model._state.value.copy(sessions = cached, offlineSnapshot = true)
                    model.tryRestore(allowFallback = false)
                }
            }
            when (value) {
                is ConnectionState.Connected -> {
                    runCatching { model.snapshots.saveConnectionHint(value) }
                    model.refresh(silent = true)
                }

                is ConnectionState.Unpaired -> {
                    runCatching { model.snapshots.saveConnectionHint(null) }
                }

                else -> Unit
            }
    }
}
