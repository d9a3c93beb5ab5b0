/*
 * Carries a session item's progress summary and percent, plus optional details.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so input may leave them out.
 */
@Serializable
data class SessionSnapshotSessionsItemProgress(
    val summary: String,
    val percent: Long,
    val diff: SessionSnapshotSessionsItemProgressDiff? = null,
    val elapsedMs: Long? = null,
    val stepIndex: Long? = null,
    val stepTotal: Long? = null,
)
