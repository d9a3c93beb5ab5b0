/*
 * Immutable record of one activity step, with its status, optional command and path, elapsed
 * milliseconds and optional reasoning text.
 */
package dev.beldevio.mobile.domain.model

data class ActivityStep(
    val id: String,
    val title: String,
    val status: StepStatus,
    val command: String?,
    val path: String?,
    val elapsedMs: Long,
    // Optional reasoning text attached to the step; null when there is none.
    val thinking: String? = null,
)
