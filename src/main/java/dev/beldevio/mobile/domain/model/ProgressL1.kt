package dev.beldevio.mobile.domain.model

/** Aggregated progress heartbeat. */
data class ProgressL1(
    val taskId: String,
    val state: TaskState,
    val summary: String,
    val percent: Int,
    val diff: NetDiff?,
    val elapsedMs: Long,
    val stepIndex: Int,
    val stepTotal: Int,
    val batched: Boolean,
)
