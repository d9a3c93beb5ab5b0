/*
 * Serializable counts of added and deleted lines, with an optional file count.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ProgressL1MetricsDiff(
    val added: Long,
    val deleted: Long,
    val files: Long? = null,
)
