/*
 * Serializable record of one round: optional user and assistant text, its stages, end time,
 * duration and truncation flag.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Decoding fails without stages, the only field with no default; every other missing field decodes
 * as null.
 */
@Serializable
data class ActivityL2RoundsItem(
    val user: String? = null,
    val assistant: String? = null,
    val stages: List<ActivityL2RoundsItemStagesItem>,
    val endedAt: Long? = null,
    val durSecs: Long? = null,
    val truncated: Boolean? = null,
)
