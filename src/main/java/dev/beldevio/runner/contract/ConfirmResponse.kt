/*
 * Serializable decision reply for one confirmation; decidedAt is required, while deviceId defaults
 * to null.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmResponse(
  val confirmationId: String,
  val decision: ConfirmResponseDecision,
  val decidedAt: Long,
  val deviceId: String? = null,
)
