/*
 * Lists the seven task states. WireStatus.toTask maps wire strings onto these and falls back to
 * IDLE.
 */
package dev.beldevio.mobile.domain.model

enum class TaskState {
    IDLE,
    PLANNING,
    RUNNING,
    AWAITING_CONFIRM,
    DONE,
    FAILED,
    CANCELLED,
}
