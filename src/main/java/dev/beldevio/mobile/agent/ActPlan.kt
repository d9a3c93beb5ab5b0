/*
 * A sealed result type, so a when over Ok and Bad covers every parse outcome.
 */
package dev.beldevio.mobile.agent

/**
 * Result of parsing a plan for `act`: either the parsed steps or a hint
 * explaining why the plan could not be used.
 */
sealed interface ActPlan {
  data class Ok(val steps: List<ScreenActStep>) : ActPlan
  data class Bad(val hint: String) : ActPlan
}
