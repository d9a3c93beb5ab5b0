/*
 * Merges each emitted session summary into the session list, sums pending confirmations across the
 * list, and clears loading and error. It then saves the list and tries a restore.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.SessionSummary
import kotlinx.coroutines.flow.FlowCollector

private class SessionSummaryCollector(private val model: HomeViewModel) : FlowCollector<SessionSummary> {
    override suspend fun emit(value: SessionSummary) {
        val updated = model._state.value.sessions.toMutableList()
        val idx = updated.indexOfFirst { it.id == value.id }
        // A known id is replaced in place and a new one goes first, so [a, b] plus a new c gives
        // [c, a, b].
        if (idx >= 0) updated[idx] = value else updated.add(0, value)
        model._state.value = model._state.value.copy(
            sessions = updated,
            pendingConfirmations = updated.sumOf { it.pendingConfirmations },
            loading = false,
            error = null
        )
        model.snapshots.saveSessions(updated)
        model.tryRestore(allowFallback = false)
    }
}
