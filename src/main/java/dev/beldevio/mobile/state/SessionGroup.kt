/*
 * Holds one bucket of sessions built by SessionGrouping and recomputes group-level values on every
 * read: latest activity for ordering groups, whether anything is in progress, and the summed
 * confirmation count.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary

data class SessionGroup(
    /** 分组身份：项目 id，或 [SessionGrouping.ASSISTANT_KEY]。 */
    val key: String,
    /** 展示名：项目名、"助理会话"，或 [SessionGrouping.UNNAMED_LABEL]。 */
    val label: String,
    val assistant: Boolean,
    /** 组内按最近活动倒序。 */
    val sessions: List<SessionSummary>,
) {
    /** 组内最近一次活动时间，用于组间排序；空组为 0。 */
    val latestActivityAt: Long get() = sessions.maxOfOrNull { it.lastActivityAt } ?: 0L

    /** 组内是否有进行中会话；无显式选择时决定组是否默认展开。 */
    val live: Boolean
        get() = sessions.any {
            // PLANNING, RUNNING and AWAITING_CONFIRM count as in progress; any other status leaves
            // the group collapsed unless it is chosen or selected.
            it.status == SessionStatus.PLANNING ||
                it.status == SessionStatus.RUNNING ||
                it.status == SessionStatus.AWAITING_CONFIRM
        }

    /** 组内累计待确认数。 */
    val pendingConfirmations: Int get() = sessions.sumOf { it.pendingConfirmations }
}
