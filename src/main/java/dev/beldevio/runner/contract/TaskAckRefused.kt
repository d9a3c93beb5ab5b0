/*
 * Serializable refusal detail: a required reason plus an optional userMessage.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class TaskAckRefused(
    val reason: TaskAckRefusedReason,
    val userMessage: String? = null,
)
