/*
 * Persists the phone-local memory as one whole list: save writes the list, load reads it once and
 * watch streams it.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.agent.MemoryEntry
import kotlinx.coroutines.flow.Flow

/** Persistence of the phone-local memory. */
interface LocalMemoryStore {
    suspend fun load(): List<MemoryEntry>
    fun watch(): Flow<List<MemoryEntry>>
    suspend fun save(list: List<MemoryEntry>)
}
