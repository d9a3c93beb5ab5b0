/*
 * Holds added and deleted counts for a progress diff, with an optional files count.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class SessionSnapshotSessionsItemProgressDiff(
    val added: Long,
    val deleted: Long,
    val files: Long? = null,
)
