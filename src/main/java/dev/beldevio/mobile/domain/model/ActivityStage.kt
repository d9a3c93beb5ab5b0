package dev.beldevio.mobile.domain.model

/**
 * 单个节段。
 *
 * live=true 表示该节段正在执行。
 */
data class ActivityStage(
    val id: String,
    val title: String,
    val live: Boolean,
    val elapsedMs: Long,
    val diff: NetDiff?,
    val steps: List<ActivityStep>,
)
