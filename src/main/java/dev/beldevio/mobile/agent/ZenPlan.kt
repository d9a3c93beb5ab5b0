/*
 * Outcome of resolving a do-not-disturb request: a ZenKind to apply, or a rejection hint.
 */
package dev.beldevio.mobile.agent

/** [ZenPlan.Go] = the do-not-disturb mode to switch to + the line to say; [ZenPlan.Bad] = a hint why not. */
sealed interface ZenPlan {
    data class Go(val kind: ZenKind, val said: String) : ZenPlan
    data class Bad(val hint: String) : ZenPlan
}
