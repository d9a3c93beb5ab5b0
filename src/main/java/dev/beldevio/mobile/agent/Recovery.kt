/*
 * Groups reminder rows into two lists with a derived combined count.
 */
package dev.beldevio.mobile.agent

/** Reminders to re-arm and reminders that were missed. */
data class Recovery(val reArm: List<ReminderRow>, val missed: List<ReminderRow>) {
    /**
     * Recomputed on each read; for example, 2 re-arm plus 1 missed gives 3.
     */
    val total: Int get() = reArm.size + missed.size
}
