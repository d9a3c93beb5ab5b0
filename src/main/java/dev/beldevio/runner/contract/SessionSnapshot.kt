/*
 * Serializable page of sessions; the cursor, sequence floor and stale flag default to null when
 * absent.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class SessionSnapshot(
    val sessions: List<SessionSnapshotSessionsItem>,
    val nextCursor: String? = null,
    val serverSeqFloor: Long? = null,
    val stale: Boolean? = null,
)
