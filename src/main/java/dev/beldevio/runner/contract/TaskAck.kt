/*
 * Serializable acknowledgement of a task request, echoing clientRequestId and saying whether it
 * was accepted.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Only accepted and clientRequestId are required; absent optional fields decode as null.
 */
@Serializable
data class TaskAck(
    val accepted: Boolean,
    val clientRequestId: String,
    val taskId: String? = null,
    val sessionId: String? = null,
    val refused: TaskAckRefused? = null,
    val deduped: Boolean? = null,
)
