/*
 * Serializable record of one step within an activity stage, with a required id, title and status.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so decoding accepts input that omits them.
 */
@Serializable
public data class ActivityL2StagesItemStepsItem(
    val id: String,
    val title: String,
    val status: ActivityL2StagesItemStepsItemStatus,
    val command: String? = null,
    val path: String? = null,
    val elapsedMs: Long? = null,
    val thinking: String? = null
) {
}
