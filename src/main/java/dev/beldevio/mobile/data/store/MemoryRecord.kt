/*
 * Holds one serializable memory entry, with an optional source and an update timestamp.
 */
package dev.beldevio.mobile.data.store

import kotlinx.serialization.Serializable

@Serializable
internal class MemoryRecord(
    val id: String,
    val kind: String,
    val text: String,
    val source: String? = null,
    val updatedAt: Long,
)
