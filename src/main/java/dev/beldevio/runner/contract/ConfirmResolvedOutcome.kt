/*
 * Serializable outcomes of a confirmation; constant names serve as the serialized values.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class ConfirmResolvedOutcome {
  allowed,
  denied,
  expired,
  taskEnded,
}
