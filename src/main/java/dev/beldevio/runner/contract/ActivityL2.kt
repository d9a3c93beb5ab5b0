/*
 * Serializable record of a task's stages; say, truncated and rounds default to null when absent
 * from decoded input.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ActivityL2(
    val taskId: String,
    val stages: List<ActivityL2StagesItem>,
    val say: List<ActivityL2SayItem>? = null,
    val truncated: Boolean? = null,
    val rounds: List<ActivityL2RoundsItem>? = null,
)
