/*
 * Serializable payload that pairs a task identifier with whether it is enabled.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class AutomationToggle(
    val taskId: String,
    val enabled: Boolean,
)
