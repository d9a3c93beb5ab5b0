/*
 * Describes one session entry in a snapshot as a serializable data record.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Decoding needs id, title, status and lastActivityAt; absent other fields become null.
 */
@Serializable
data class SessionSnapshotSessionsItem(
    val id: String,
    val title: String,
    val status: SessionSnapshotSessionsItemStatus,
    val backend: SessionSnapshotSessionsItemBackend? = null,
    val lastActivityAt: Long,
    val subtitle: String? = null,
    val artifactCount: Long? = null,
    val progress: SessionSnapshotSessionsItemProgress? = null,
    val pendingConfirmations: Long? = null,
)
