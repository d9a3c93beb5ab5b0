/*
 * Outcome of a write: success, refusal, or failure with a reason.
 */
package dev.beldevio.mobile.data.agent

internal sealed interface Wrote {
  data object Ok : Wrote

  data object Denied : Wrote

  data class Broke(val why: String) : Wrote
}
