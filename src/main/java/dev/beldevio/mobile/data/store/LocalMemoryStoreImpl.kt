/*
 * Keeps the memory entry list as one JSON string under a single preferences key. save maps each
 * MemoryEntry to a MemoryRecord and replaces the whole stored list. load reads one snapshot and
 * watch streams every change, and both go through read, which decodes the string and filters it.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.beldevio.mobile.agent.MemoryEntry
import dev.beldevio.mobile.agent.MemoryKind
import dev.beldevio.mobile.domain.repo.LocalMemoryStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class LocalMemoryStoreImpl(
    private val context: Context,
) : LocalMemoryStore {

    private val keyEntries = stringPreferencesKey("entries_v1")

    /**
     * Unknown fields are ignored, so stored records that carry extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    private val codec = ListSerializer(MemoryRecord.serializer())

    override suspend fun load(): List<MemoryEntry> {
        // first() takes only the current value instead of subscribing.
        val raw = context.localMemoryStore.data.first()[keyEntries]
        return read(raw)
    }

    override fun watch(): Flow<List<MemoryEntry>> =
        context.localMemoryStore.data.map { read(it[keyEntries]) }

    override suspend fun save(list: List<MemoryEntry>) {
        context.localMemoryStore.edit {
            it[keyEntries] = json.encodeToString(
                codec,
                list.map {
                    MemoryRecord(it.id, it.kind.wire, it.text, it.source, it.updatedAt)
                },
            )
        }
    }

    /**
     * A missing key or any decode failure gives an empty list instead of throwing. Records with a
     * blank id or blank text are dropped. Text is cut to 120 characters, so a 200-character entry
     * comes back as its first 120.
     */
    private fun read(raw: String?): List<MemoryEntry> =
        raw?.let { text -> runCatching { json.decodeFromString(codec, text) }.getOrNull() }
            .orEmpty()
            .mapNotNull {
                if (it.text.isNotBlank() && it.id.isNotBlank()) {
                    MemoryEntry(
                        id = it.id,
                        kind = MemoryKind.fromWire(it.kind),
                        text = it.text.take(120),
                        source = it.source,
                        updatedAt = it.updatedAt,
                    )
                } else null
            }
}
