/*
 * Holds the result of timer planning as one of two cases, so callers branch on Ok or Bad.
 */
package dev.beldevio.mobile.agent

/** Outcome of planning a timer: either a usable duration or a hint about what was wrong. */
sealed interface TimerPlan {
    /** [wholeMinutes] is the duration in whole minutes, [rounded] tells whether it was rounded, [said] is the
     * text to report back. */
    data class Ok(val wholeMinutes: Int, val rounded: Boolean, val said: String) : TimerPlan
    /**
     * A Bad result carries only the hint and no duration.
     */
    data class Bad(val hint: String) : TimerPlan
}
