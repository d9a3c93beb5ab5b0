/*
 * Persists an allowlist of desktops, keyed by public key, as one JSON string in Preferences
 * DataStore. Every change reads the whole list through load, edits it in memory, then writes the
 * whole list back through write. The field names that write emits must therefore match the ones
 * load parses. load never throws on bad stored data: it returns an empty list or skips the bad
 * entries.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.beldevio.mobile.domain.model.TrustedDesktop
import dev.beldevio.mobile.domain.repo.TrustedDesktopStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * [TrustedDesktopStore] on Preferences DataStore (`rd_trusted_desktops`) — a single JSON
 * array value.
 *
 * At most [MAX_TRUSTED_DESKTOPS] entries are kept, newest [TrustedDesktop.confirmedAt] first.
 * Confirming an already-trusted desktop replaces its entry (still one entry) instead of
 * adding another.
 */
class TrustedDesktopStoreImpl(private val context: Context) : TrustedDesktopStore {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    override suspend fun load(): List<TrustedDesktop> {
        // A missing key gives an empty list. So does text that is not a JSON array, because a
        // parse failure or a failed cast becomes null.
        val raw = context.trustedDesktopStore.data.first()[KEY] ?: return emptyList()
        val arr = runCatching { json.parseToJsonElement(raw) as? JsonArray }.getOrNull()
            ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Non-blank string content of a field, or null.
            fun str(key: String): String? =
                (o[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            // Entries without a non-blank edPub are dropped. A missing name becomes empty, and a
            // missing or non-numeric at becomes 0, which sorts that entry last in confirm.
            val edPub = str("edPub") ?: return@mapNotNull null
            TrustedDesktop(
                edPublicB64 = edPub,
                name = str("name") ?: "",
                confirmedAt = (o["at"] as? JsonPrimitive)?.longOrNull ?: 0L,
            )
        }
    }

    override suspend fun isTrusted(edPublicB64: String): Boolean {
        if (edPublicB64.isBlank()) return false
        return load().any { it.edPublicB64 == edPublicB64 }
    }

    override suspend fun confirm(desktop: TrustedDesktop) {
        if (desktop.edPublicB64.isBlank()) return
        // Dedup by pubkey, refresh timestamp/name, newest first, capped.
        val next = (listOf(desktop) + load().filterNot { it.edPublicB64 == desktop.edPublicB64 })
            .sortedByDescending { it.confirmedAt }
            .take(MAX_TRUSTED_DESKTOPS)
        // Example: with 8 stored entries and a new key, the 9 entries are sorted and the one with
        // the oldest confirmedAt is cut, even if that is the new desktop.
        write(next)
    }

    override suspend fun forget(edPublicB64: String) {
        if (edPublicB64.isBlank()) return
        val before = load()
        val after = before.filterNot { it.edPublicB64 == edPublicB64 }
        // Writes only when an entry was removed, so forgetting an unknown key leaves the stored
        // value untouched.
        if (after.size != before.size) write(after)
    }

    override suspend fun clear() {
        // Removes the key itself, so a later load returns an empty list.
        context.trustedDesktopStore.edit { it.remove(KEY) }
    }

    private suspend fun write(list: List<TrustedDesktop>) {
        val arr = JsonArray(list.map { d ->
            JsonObject(mapOf(
                "edPub" to JsonPrimitive(d.edPublicB64),
                "name" to JsonPrimitive(d.name),
                "at" to JsonPrimitive(d.confirmedAt),
            ))
        })
        context.trustedDesktopStore.edit { it[KEY] = arr.toString() }
    }

    companion object {
        const val MAX_TRUSTED_DESKTOPS = 8
        private val KEY = stringPreferencesKey("trusted_desktops_v1")
    }
}
