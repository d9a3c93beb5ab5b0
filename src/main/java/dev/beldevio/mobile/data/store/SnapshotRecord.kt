/*
 * Defines a module-internal serializable record holding an item's title, status, backend, last
 * activity time and optional progress, change-count and project details.
 */
package dev.beldevio.mobile.data.store

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be missing from decoded input, while the five without
 * defaults must always be present.
 */
@Serializable
internal class SnapshotRecord(
    val id: String,
    val title: String,
    val status: String,
    val backend: String,
    val lastActivityAt: Long,
    val subtitle: String? = null,
    val artifactCount: Int = 0,
    val pendingConfirmations: Int = 0,
    val percent: Int? = null,
    val summary: String? = null,
    val state: String? = null,
    val added: Int? = null,
    val deleted: Int? = null,
    val stepIndex: Int? = null,
    val stepTotal: Int? = null,
    val projectId: String? = null,
    val projectName: String? = null,
)
