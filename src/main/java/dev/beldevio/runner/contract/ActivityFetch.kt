/*
 * Serializable payload naming one task by its id alone.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ActivityFetch(
    val taskId: String,
)
