/*
 * Serializable status values a step can hold: pending, running, ok, failed or skipped.
 */
package dev.beldevio.runner.contract

@kotlinx.serialization.Serializable
public enum class ActivityL2StagesItemStepsItemStatus() {
  pending(),
  running(),
  ok(),
  failed(),
  skipped(),
}
