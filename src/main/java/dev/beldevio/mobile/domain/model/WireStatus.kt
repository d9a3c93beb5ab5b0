/*
 * Turns loose status strings into SessionStatus or TaskState. normalize trims the input and folds
 * synonyms into one canonical spelling. toSession and toTask then map that spelling onto their
 * enum, so a new synonym only needs adding to normalize.
 */
package dev.beldevio.mobile.domain.model

object WireStatus {
    /**
     * Matching is case-sensitive after the trim. For example, " done " gives "done", but
     * "Running", "paused" and null all give null.
     */
    fun normalize(wire: String?): String? =
        when (wire?.trim()) {
            "running" -> "running"
            "planning" -> "planning"
            "awaitingConfirm", "awaiting-confirm", "awaiting" -> "awaitingConfirm"
            "done", "completed", "finished" -> "done"
            "failed", "error" -> "failed"
            "cancelled", "canceled" -> "cancelled"
            "idle" -> "idle"
            else -> null
        }

    /**
     * Unknown or null input becomes IDLE, which is the same result as a real "idle". For example,
     * "completed" normalizes to "done" and then becomes DONE.
     */
    fun toSession(wire: String?): SessionStatus =
        when (normalize(wire)) {
            "running" -> SessionStatus.RUNNING
            "planning" -> SessionStatus.PLANNING
            "awaitingConfirm" -> SessionStatus.AWAITING_CONFIRM
            "done" -> SessionStatus.DONE
            "failed" -> SessionStatus.FAILED
            "cancelled" -> SessionStatus.CANCELLED
            else -> SessionStatus.IDLE
        }

    /**
     * This mirrors toSession's mapping, so both when blocks must gain the same branch when
     * normalize adds a status.
     */
    fun toTask(wire: String?): TaskState =
        when (normalize(wire)) {
            "running" -> TaskState.RUNNING
            "planning" -> TaskState.PLANNING
            "awaitingConfirm" -> TaskState.AWAITING_CONFIRM
            "done" -> TaskState.DONE
            "failed" -> TaskState.FAILED
            "cancelled" -> TaskState.CANCELLED
            else -> TaskState.IDLE
        }
}
