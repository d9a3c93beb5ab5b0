/*
 * Caches session summaries, the last opened session id and the last connection state so the UI can
 * open instantly; only a connected state can be saved as the hint, and null clears it.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.SessionSummary

/** Fast UI snapshots. */
interface SnapshotStore {
    suspend fun loadSessions(): List<SessionSummary>
    suspend fun saveSessions(sessions: List<SessionSummary>)
    /**
     * Returns null when no last session id is stored.
     */
    suspend fun loadLastSession(): String?
    suspend fun saveLastSession(id: String?)

    /** Last connected desktop — instant-open hint. */
    @Throws(InterruptedException::class)
    suspend fun loadConnectionHint(): ConnectionState?

    suspend fun saveConnectionHint(hint: ConnectionState.Connected?)
}
