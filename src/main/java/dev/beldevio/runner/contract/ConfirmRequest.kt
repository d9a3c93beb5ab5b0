package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * A request asking the user to confirm an action on a task, tagged with its risk level.
 */
@Serializable
data class ConfirmRequest(
    val confirmationId: String,
    val taskId: String,
    val action: String,
    val target: String? = null,
    val risk: ConfirmRequestRisk,
    val riskNote: String? = null,
    val rollbackable: Boolean? = null,
    val expiresAt: Long? = null,
)
