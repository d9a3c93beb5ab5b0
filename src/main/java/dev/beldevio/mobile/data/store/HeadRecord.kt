/*
 * Serializable record of an id, a title and two timestamps defaulting to zero.
 */
package dev.beldevio.mobile.data.store

import kotlinx.serialization.Serializable

@Serializable
internal data class HeadRecord(
    val id: String,
    val title: String,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
