/*
 * Plain data for one question-and-answer round and its stages.
 */
package dev.beldevio.mobile.domain.model

data class ActivityRound(
    val user: String?,
    val assistant: String?,
    val stages: List<ActivityStage>,
    val durSecs: Long?,
    val truncated: Boolean,
)
