/*
 * Serializable cancel request for one task id; reason defaults to null.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class CancelTask(
  val taskId: String,
  val reason: String? = null,
)
