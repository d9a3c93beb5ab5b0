/*
 * A closed set of restore outcomes: only Hit carries a thread id, and the three objects carry no
 * data.
 */
package dev.beldevio.mobile.state

/** How the selected thread gets restored. */
internal sealed class RestorePlan {
  data object Fallback : RestorePlan()

  /** Restore [id]. */
  data class Hit(val id: String) : RestorePlan()

  data object Idle : RestorePlan()

  data object Wait : RestorePlan()
}
