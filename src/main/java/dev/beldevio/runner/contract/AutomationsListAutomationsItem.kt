/*
 * Serializable list entry for one automation; both run-time fields default to null when absent.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class AutomationsListAutomationsItem(
  val id: String,
  val name: String,
  val whenText: String,
  val enabled: Boolean,
  val nextRunAt: Long? = null,
  val lastRunAt: Long? = null,
)
