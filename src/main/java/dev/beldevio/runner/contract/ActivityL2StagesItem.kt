/*
 * Serializable record of one stage; its last three fields are optional.
 */
package dev.beldevio.runner.contract

@kotlinx.serialization.Serializable
data class ActivityL2StagesItem(
    val id: kotlin.String,
    val title: kotlin.String,
    val live: kotlin.Boolean,
    val elapsedMs: kotlin.Long? = null,
    val diff: ActivityL2StagesItemDiff? = null,
    val steps: kotlin.collections.List<ActivityL2StagesItemStepsItem>? = null
)
