/*
 * Turns a flat session list into ordered project groups and answers per-group view questions:
 * default expansion, row subtitle and search filtering. group and keyOf apply the same bucketing
 * rule, so a key from keyOf always matches a group's key. isExpanded and subtitleOf read the key,
 * label and assistant flag that group assigned.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.SessionSummary

/**
 * 会话按项目分组的纯函数集合。
 */
object SessionGrouping {
    /** 助理会话的分组键。 */
    const val ASSISTANT_KEY = "\u0000assistant"

    const val ASSISTANT_LABEL = "助理会话"
    const val UNNAMED_LABEL = "未命名项目"

    /** 副标题里表达“身份”而非“内容”的串，分组化后与组名重复，要隐掉。 */
    private val assistantSubtitles = setOf("助理模式", ASSISTANT_LABEL)

    /** 副标题里只表达“运行态”的串，行内不再显示。 */
    private val statusOnlySubtitles = setOf("空闲")

    /**
     * 按项目分组。
     *
     * 助理会话恒置顶并归为单组；没有项目 id 的会话也归入助理组。
     * 组内与组间都按最近活动倒序。
     */
    fun group(sessions: List<SessionSummary>): List<SessionGroup> {
        // Groups keep first-seen key order here, but the final sort decides their order.
        val buckets = LinkedHashMap<String, MutableList<SessionSummary>>()
        for (session in sessions) {
            // A session without a project id lands in the assistant bucket, so that group can hold
            // non-assistant sessions.
            val key = if (session.isAssistant) ASSISTANT_KEY else (session.projectId ?: ASSISTANT_KEY)
            buckets.getOrPut(key) { mutableListOf() }.add(session)
        }
        return buckets.map { (key, items) ->
            val assistant = key == ASSISTANT_KEY
            val label = if (assistant) {
                ASSISTANT_LABEL
            } else {
                // The label comes from the first session in input order with a non-blank name,
                // taken before sorting, so it need not be the most recent one.
                items.firstNotNullOfOrNull { it.projectName?.trim()?.takeIf(String::isNotBlank) } ?: UNNAMED_LABEL
            }
            SessionGroup(key, label, assistant, items.sortedByDescending { it.lastActivityAt })
        }.sortedWith(compareByDescending<SessionGroup> { it.assistant }.thenByDescending { it.latestActivityAt })
    }

    /**
     * 折叠状态：显式选择优先；否则活跃组与当前选中组默认展开。
     */
    fun isExpanded(group: SessionGroup, choices: Map<String, Boolean>, selectedId: String?): Boolean {
        // An explicit choice wins even when false, collapsing a live or selected group.
        choices[group.key]?.let { return it }
        if (selectedId != null && group.sessions.any { it.id == selectedId }) return true
        return group.live
    }

    /** 会话 -> 分组键，与 [group] 的归桶规则同源。 */
    fun keyOf(session: SessionSummary): String =
        if (session.isAssistant) ASSISTANT_KEY else (session.projectId ?: ASSISTANT_KEY)

    /**
     * 行内副标题：去掉助理组里的身份串、只表达运行态的串，以及与组名相同的串；
     * 空白副标题返回 null。
     */
    fun subtitleOf(group: SessionGroup, session: SessionSummary): String? {
        val raw = session.subtitle?.trim()?.takeIf(String::isNotBlank) ?: return null
        if (group.assistant && raw in assistantSubtitles) return null
        if (raw in statusOnlySubtitles) return null
        // Example: in a group labelled "App", the subtitle " App " trims to "App" and is hidden.
        return raw.takeIf { it != group.label }
    }

    /**
     * 会话搜索：标题、副标题、项目名的子串匹配，忽略大小写。
     * 查询去空白后为空时原样返回全部会话。
     */
    fun search(sessions: List<SessionSummary>, query: String): List<SessionSummary> {
        val q = query.trim()
        if (q.isEmpty()) return sessions
        return sessions.filter { session ->
            listOfNotNull(session.title, session.subtitle, session.projectName)
                .any { it.contains(q, ignoreCase = true) }
        }
    }
}
