/*
 * Serializable progress report for one task; a missing batched field decodes as null.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ProgressL1(
    val taskId: String,
    val state: ProgressL1State,
    val metrics: ProgressL1Metrics,
    val batched: Boolean? = null,
)
