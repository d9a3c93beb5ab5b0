/*
 * Describes an action awaiting confirmation for a task, with an optional target, a RiskLevel and
 * note, a rollback flag and a nullable expiresAt.
 */
package dev.beldevio.mobile.domain.model

data class Confirmation(
    val id: String,
    val taskId: String,
    val action: String,
    val target: String?,
    val risk: RiskLevel,
    val riskNote: String,
    val rollbackable: Boolean,
    val expiresAt: Long?,
)
