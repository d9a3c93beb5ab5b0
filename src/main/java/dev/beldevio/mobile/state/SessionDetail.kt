/*
 * Holds one immutable snapshot of a session's detail screen; every update is a new copy. rounds
 * and looseSay are not stored but recomputed on each read from flow and echoes, so they always
 * match the current flow.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.ActivityFlow
import dev.beldevio.mobile.domain.model.ActivityRound
import dev.beldevio.mobile.domain.model.ActivityRounds
import dev.beldevio.mobile.domain.model.Artifact
import dev.beldevio.mobile.domain.model.CodeDiff
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole

/**
 * 会话详情的全部状态。
 *
 * - [flow]：活动时间线。
 * - [diff]：代码改动。
 * - [artifacts]：产出物。
 */
data class SessionDetail(
    val sessionId: String = "",
    val taskId: String = "",

    val flow: ActivityFlow? = null,
    val diff: CodeDiff? = null,
    val artifacts: List<Artifact> = emptyList(),

    /** 这个任务挂着的确认。 */
    val confirmations: List<Confirmation> = emptyList(),

    /** 回音气泡，没被轮或流程说话对上的会接在时间线末尾。 */
    val echoes: List<SayBubble> = emptyList(),

    val loading: Boolean = false,

    /** 这轮拉内容的错。 */
    val error: String? = null,

    /** 展开的步骤，按步骤的键记。 */
    val openStages: Set<String> = emptySet(),

    /** 每组"省略几轮"的展开选择。 */
    val roundChoices: Map<String, Boolean> = emptyMap(),

    /** 是否在等这一轮的摘要。 */
    val awaitingRoundSummary: Boolean = false,

    /** 是否在等"确认取消"。 */
    val confirmCancel: Boolean = false,

    /** 已经取消。 */
    val cancelled: Boolean = false,
) {
    /** 要画的轮；没有 [flow] 时为空。 */
    val rounds: List<ActivityRound>
        get() = flow?.let { ActivityRounds.display(it) } ?: emptyList()

    /**
     * 轮之外的说话，接在时间线末尾。
     *
     * 用户说的回音若已对上某一轮的 user，或和流程里用户说过的话一样，就不再垫。
     */
    val looseSay: List<SayBubble>
        get() {
            // User texts already shown inside rounds.
            val covered = rounds.mapNotNull { it.user?.trim() }.toSet()
            // Adds every user line from the flow's own say list; both sets hold the text
            // trimmed.
            val claimed = covered + (flow?.say.orEmpty()).filter { it.role == SayRole.USER }
                .map { it.text.trim() }
                .toSet()
            // Non-user echoes always stay. A user echo is dropped when its trimmed text is
            // claimed, so an echo of "hi " vanishes once a round's user is "hi", and an echo "hi"
            // vanishes too if the round's user is "hi ".
            return echoes.filter { it.role != SayRole.USER || it.text.trim() !in claimed } // 按投递顺序
        }
}
