/*
 * Serializable record of how a confirmation ended; decidedBy and at default to null when omitted.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmResolved(
  val confirmationId: String,
  val outcome: ConfirmResolvedOutcome,
  val decidedBy: String? = null,
  val at: Long? = null,
)
