/*
 * Serializable stage record: id, title and live must be present when decoding, while elapsedMs,
 * diff and steps are optional and default to null.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ActivityL2RoundsItemStagesItem(
    val id: String,
    val title: String,
    val live: Boolean,
    val elapsedMs: Long? = null,
    val diff: ActivityL2RoundsItemStagesItemDiff? = null,
    val steps: List<ActivityL2RoundsItemStagesItemStepsItem>? = null
)
