package dev.beldevio.mobile.domain.model

/**
 * 走读视图：节段、提问卡与分轮。
 * say = 提问卡（user 问题与 assistant 答复）。
 */
data class ActivityFlow(
    val taskId: String,
    val stages: List<ActivityStage>,
    val say: List<SayBubble>,
    val truncated: Boolean,
    /** 分轮；缺省为 emptyList */
    val rounds: List<ActivityRound> = emptyList(),
)
