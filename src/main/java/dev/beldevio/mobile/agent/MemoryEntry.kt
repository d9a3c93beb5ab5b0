/*
 * One remembered item; source may be null, updatedAt is refreshed on upsert.
 */
package dev.beldevio.mobile.agent

data class MemoryEntry(
    val id: String,
    val kind: MemoryKind,
    val text: String,
    val source: String?,
    val updatedAt: Long,
)
