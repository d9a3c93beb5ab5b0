/*
 * Carries a start request's result as a closed two-case type, so a `when` over it can cover both
 * outcomes without an else branch.
 */
package dev.beldevio.mobile.domain.repo

/**
 * The outcome of starting a task: [Accepted] (possibly `deduped`, i.e. an already running start
 * was reused) or [Refused] with a reason and a message for the user.
 */
sealed interface StartResult {
    /**
     * Identifies the started task and its session.
     */
    data class Accepted(val taskId: String, val sessionId: String, val deduped: Boolean) : StartResult

    data class Refused(
        val reason: String,
        /** A user-facing sentence. */
        val userMessage: String,
    ) : StartResult
}
