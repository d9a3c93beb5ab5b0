/*
 * Serializable progress snapshot that pairs a required summary and percent with an optional line
 * diff, elapsed time and step position.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ProgressL1Metrics(
    val summary: String,
    val percent: Long,
    val diff: ProgressL1MetricsDiff? = null,
    val elapsedMs: Long? = null,
    val stepIndex: Long? = null,
    val stepTotal: Long? = null,
)
