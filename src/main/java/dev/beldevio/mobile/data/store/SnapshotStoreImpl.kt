/*
 * Persists session summaries, the last connection and the last selected session id as three string
 * preferences, and rebuilds domain objects from them on load. Sessions are flattened into
 * serializable records stored as one JSON array, the connection is a pipe-delimited string, and
 * the session id is stored as is. Each save replaces its key's whole value. Loads fall back to
 * empty, null or default enum values when text is missing or unreadable.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.beldevio.mobile.domain.model.BackendType
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.NetDiff
import dev.beldevio.mobile.domain.model.ProgressL1
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.domain.model.TaskState
import dev.beldevio.mobile.domain.repo.SnapshotStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The snapshot store's own preferences file. */
private val Context.dataStore by preferencesDataStore(name = "rd_snapshots")

/**
 * Snapshot store built on Preferences DataStore.
 *
 * - sessions:          JSON list of SnapshotRecord (scalar fields of SessionSummary)
 * - connection hint:   encoded string "route|backend|name"
 * - last session id:   raw string
 *
 * [loadConnectionHint] reads the stored hint by suspending.
 */
class SnapshotStoreImpl(
    private val context: Context,
    private val scope: CoroutineScope,
) : SnapshotStore {

    /**
     * Loads look up only these names, so changing a key string leaves earlier stored values
     * unreachable.
     */
    private val keySessions   = stringPreferencesKey("sessions_v1")
    private val keyConnection = stringPreferencesKey("connection_v1")
    private val keyLastSession = stringPreferencesKey("last_session_v1")

    /**
     * Unknown keys are ignored on decode, so JSON carrying extra fields still loads. Defaults and
     * nulls are left out when encoding, and absent nullable fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }

    // ── Sessions ─────────────────────────────────────────────────────────────

    override suspend fun saveSessions(sessions: List<SessionSummary>) {
        // Nested progress fields become nullable scalars; a null progress makes all of them null.
        // The diff's third value and the ProgressL1 fields not listed here are not saved.
        val records = sessions.map { s ->
            SnapshotRecord(
                id = s.id,
                title = s.title,
                status = s.status.name,
                backend = s.backend.name,
                lastActivityAt = s.lastActivityAt,
                subtitle = s.subtitle,
                artifactCount = s.artifactCount,
                pendingConfirmations = s.pendingConfirmations,
                percent = s.progress?.percent,
                summary = s.progress?.summary,
                state = s.progress?.state?.name,
                added = s.progress?.diff?.added,
                deleted = s.progress?.diff?.deleted,
                stepIndex = s.progress?.stepIndex,
                stepTotal = s.progress?.stepTotal,
                projectId = s.projectId,
                projectName = s.projectName,
            )
        }
        // The edit writes the whole list in one step; an empty list is stored as "[]" and loads
        // back as empty.
        context.dataStore.edit { prefs ->
            prefs[keySessions] = json.encodeToString(ListSerializer(SnapshotRecord.serializer()), records)
        }
    }

    override suspend fun loadSessions(): List<SessionSummary> {
        // first() takes one current snapshot rather than observing later changes.
        val raw = context.dataStore.data.first()[keySessions] ?: return emptyList()
        // Malformed JSON discards the whole list, not just the bad entries, and returns empty
        // instead of throwing.
        val records = runCatching {
            json.decodeFromString(ListSerializer(SnapshotRecord.serializer()), raw)
        }.getOrNull() ?: return emptyList()
        return records.map { record ->
            val status = runCatching { SessionStatus.valueOf(record.status) }.getOrDefault(SessionStatus.IDLE)
            // Only the exact name "CLOUD" maps to CLOUD; any other stored value becomes DESKTOP.
            val backend = if (record.backend == "CLOUD") BackendType.CLOUD else BackendType.DESKTOP
            // Progress is only restored when a percent was stored
            val progress = record.percent?.let { percent ->
                val state = runCatching { TaskState.valueOf(record.state ?: "") }.getOrDefault(TaskState.IDLE)
                val added = record.added
                val deleted = record.deleted
                // A diff needs both counts; for example added=3 with deleted=null gives no diff.
                // Removals are not stored, so that value is rebuilt as 0.
                val diff = if (added != null && deleted != null) NetDiff(added, deleted, 0) else null
                // Fields that were never saved come back as fixed values: 0L, false, an empty
                // summary and step 0 of 0 when missing.
                ProgressL1(
                    record.id,
                    state,
                    record.summary ?: "",
                    percent,
                    diff,
                    0L,
                    record.stepIndex ?: 0,
                    record.stepTotal ?: 0,
                    false,
                )
            }
            SessionSummary(
                id = record.id,
                title = record.title,
                status = status,
                backend = backend,
                lastActivityAt = record.lastActivityAt,
                subtitle = record.subtitle,
                artifactCount = record.artifactCount,
                progress = progress,
                pendingConfirmations = record.pendingConfirmations,
                projectId = record.projectId,
                projectName = record.projectName,
            )
        }
    }

    // ── Connection hint ───────────────────────────────────────────────────────

    override suspend fun saveConnectionHint(hint: ConnectionState.Connected?) {
        // A null hint removes the key, so the next load returns null.
        context.dataStore.edit { prefs ->
            if (hint == null) prefs.remove(keyConnection)
            else prefs[keyConnection] = "${hint.route.name}|${hint.backend.name}|${hint.backendName}"
        }
    }

    override suspend fun loadConnectionHint(): ConnectionState? {
        // Reads the stored hint without blocking the calling thread.
        val raw = context.dataStore.data.first()[keyConnection] ?: return null
        // Limit of 3 keeps any '|' inside the backend name
        val parts = raw.split("|", limit = 3)
        // Text with fewer than two separators, such as "LAN|CLOUD", is treated as no hint.
        // "LAN|CLOUD|a|b" splits into LAN, CLOUD and "a|b".
        if (parts.size < 3) return null
        // An unknown route name falls back to LAN instead of dropping the hint.
        val route   = runCatching { RouteKind.valueOf(parts[0]) }.getOrDefault(RouteKind.LAN)
        val backend = if (parts[1] == "CLOUD") BackendType.CLOUD else BackendType.DESKTOP
        // Any hint that parses always comes back as Connected, and its backend name may be empty.
        return ConnectionState.Connected(route = route, backend = backend, backendName = parts[2])
    }

    // ── Last session id ───────────────────────────────────────────────────────

    override suspend fun saveLastSession(id: String?) {
        // A null id removes the key rather than storing an empty string.
        context.dataStore.edit { prefs ->
            if (id == null) prefs.remove(keyLastSession) else prefs[keyLastSession] = id
        }
    }

    /**
     * Returns null when no id was ever saved or the id was cleared.
     */
    override suspend fun loadLastSession(): String? =
        context.dataStore.data.first()[keyLastSession]
}
