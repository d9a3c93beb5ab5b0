/*
 * Pure helpers for the drawer's on-device sessions: IDs are made and recognised by prefix, input
 * is routed to the device or the desktop, titles and subtitles are derived, and rows are filtered
 * and sorted. The fixed default session is handled apart everywhere: it has a constant title and
 * subtitle, never counts as blank, and is left out of the drawn rows. Titles from localHeadline
 * and localTitleToSave are both capped at 14 characters plus an ellipsis.
 */
package dev.beldevio.mobile.feature.drawer

import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.fmtAgo
import dev.beldevio.mobile.agent.relativeAgeRes
import dev.beldevio.mobile.domain.repo.LocalSessionHead

/** 本机对话 id 前缀，与「电脑任务」区分。 */
private const val LOCAL_ID_PREFIX = "__local_"

/** 默认那条「大助手」的固定 id。 */
const val LOCAL_SESSION_ID = "__local_assistant__"

/** 默认那条卡片的展示名。 */
const val LOCAL_SESSION_TITLE = "BeldeVio"

/** 默认那条卡片的 subtitle。 */
const val LOCAL_SESSION_SUBTITLE = "本机对话 · 不经过电脑"

/** 是否本机任务：id 以 __local_ 开头。 */
fun isLocalSession(id: String?): Boolean = id != null && id.startsWith(LOCAL_ID_PREFIX)

/** 是不是那条默认卡片。 */
fun isDefaultLocalSession(id: String?): Boolean = id == LOCAL_SESSION_ID

/** 用创建端毫秒数拼本机任务 ID：__local_c<ms>__。 */
fun newLocalSessionId(now: Long): String = "__local_c${now}__"

/** 用户输入该路由去哪？本机任务 → 本机；其他 → 电脑。 */
fun shouldRouteToDesktop(selectedId: String?): Boolean = !isLocalSession(selectedId)

/** 行 subtitle：默认那条固定用 [LOCAL_SESSION_SUBTITLE]；其他本机任务走 fmtAgo + updatedAt。 */
fun localSubtitleOf(head: LocalSessionHead, now: Long): String =
    if (isDefaultLocalSession(head.id)) LOCAL_SESSION_SUBTITLE else localWhenText(head.updatedAt, now)

/** 无 Context 的「更新时间」文字；界面用 [localWhenRes]，按系统语言显示。 */
private fun localWhenText(at: Long, now: Long): String = if (at <= 0L) "还没说过话" else fmtAgo(at, now)

/** 默认那条用 R.string.drawer_local_subtitle；其他行按更新时间取字符串资源。 */
fun localSubtitleRes(head: LocalSessionHead, now: Long): Pair<Int, Int> =
    if (isDefaultLocalSession(head.id)) R.string.drawer_local_subtitle to 0
    else localWhenRes(head.updatedAt, now)

/** updatedAt → (字符串资源, 数值)；<= 0 走 R.string.dur_never。 */
private fun localWhenRes(at: Long, now: Long): Pair<Int, Int> =
    if (at <= 0L) R.string.dur_never to 0 else relativeAgeRes(at, now)

/** 卡片标题：默认固定 LOCAL_SESSION_TITLE；其他本机任务用 title，空白时兜底「新对话」。 */
fun localTitleOf(head: LocalSessionHead): String =
    if (isDefaultLocalSession(head.id)) LOCAL_SESSION_TITLE
    else head.title?.ifBlank { null } ?: LOCAL_NEW_TITLE

/** 兜底标题文字（新开但还没被重命名时显示），与默认那条用 LOCAL_SESSION_TITLE 区分。 */
const val LOCAL_NEW_TITLE = "新对话"

/** 这行本机任务还没起标题么：标题仍是兜底「新对话」；默认那条卡永远 false。 */
fun isBlankLocalSession(head: LocalSessionHead): Boolean =
    !isDefaultLocalSession(head.id) && localTitleOf(head) == LOCAL_NEW_TITLE

/** 本机任务「标题」的字符上限。 */
private const val LOCAL_TITLE_MAX = 14

/**
 * 对话「标题」兜底：取文本的首非空行（跳过「· 」与「成品｜」开头的行），合并空白、截断超长。
 * 取不到时返回 [LOCAL_NEW_TITLE]。
 */
fun localHeadline(text: String): String {
    // Picks the first non-blank line that is not a bullet or product line, then trims it. The
    // prefix checks run before trimming, so an indented "· " line is still picked. With no such
    // line the result is empty.
    val firstRealLine = text.lineSequence()
        .firstOrNull { it.isNotBlank() && !it.startsWith("· ") && !it.startsWith("成品｜") }
        ?.trim()
        .orEmpty()
    // Collapses any run of spaces or tabs to a single space.
    val head = firstRealLine.replace(Regex("\\s+"), " ")
    // Empty input, or input made only of skipped lines, falls back to the new-session title.
    if (head.isEmpty()) return LOCAL_NEW_TITLE
    // Example: a 20-character line keeps its first 14 characters plus "…", giving 15; a line of
    // exactly 14 stays as it is.
    return if (head.length > LOCAL_TITLE_MAX) head.take(LOCAL_TITLE_MAX) + "…" else head
}

/**
 * 重命名保存的候选：trim + 折叠空白 + 截断超长；空串返回 null。
 */
fun localTitleToSave(input: String): String? {
    // Unlike localHeadline, this uses the whole input, so multi-line text is joined into one line
    // with single spaces.
    val trimmed = input.trim().replace(Regex("\\s+"), " ")
    // Whitespace-only input gives null rather than a fallback title.
    if (trimmed.isEmpty()) return null
    return if (trimmed.length > LOCAL_TITLE_MAX) trimmed.take(LOCAL_TITLE_MAX) + "…" else trimmed
}

/**
 * 选哪个本机任务：只看起过标题的；只有一个就选它，否则取最新；都没有时回默认那条。
 */
fun localLatestToOpen(heads: List<LocalSessionHead>): String =
    heads.filter { !isBlankLocalSession(it) }.let { rows ->
        rows.singleOrNull()?.id
            ?: rows.maxByOrNull { it.updatedAt }?.id
            ?: LOCAL_SESSION_ID
    }

/**
 * 搜索：按标题 / subtitle 子串匹配（大小写不敏感）；trim 后为空的 query 全部匹配。
 */
fun localSessionMatches(head: LocalSessionHead, query: String, now: Long): Boolean {
    // Example: the query "  rab " becomes "rab" and matches the default session's title
    // BeldeVio, since case is ignored.
    val q = query.trim()
    if (q.isEmpty()) return true
    return localTitleOf(head).contains(q, ignoreCase = true) ||
        localSubtitleOf(head, now).contains(q, ignoreCase = true)
}

/** 侧栏 LOCAL Tab 要画的行：去掉默认那条与未起标题的，按搜索词 [query] 过滤，按更新时间倒序。 */
fun localRowsToDraw(heads: List<LocalSessionHead>, query: String, now: Long): List<LocalSessionHead> =
    heads.filter { !isDefaultLocalSession(it.id) }
        .filter { !isBlankLocalSession(it) }
        .filter { localSessionMatches(it, query, now) }
        .sortedByDescending { it.updatedAt }

/** LOCAL 空态：搜索词为空 → 无记录；否则 → 搜索无结果。 */
fun localEmptyKind(query: String): LocalEmptyKind =
    if (query.isBlank()) LocalEmptyKind.NO_RECORDS else LocalEmptyKind.NOT_FOUND

/** 新建任务：LOCAL 走本机对话；REMOTE 下连接态直发、否则去连接电脑。 */
fun newTaskRoute(tab: DrawerTab, connected: Boolean): NewTaskRoute = when {
    // The LOCAL tab wins whatever the connection state is; connection only matters on REMOTE.
    tab == DrawerTab.LOCAL -> NewTaskRoute.LOCAL_CHAT
    connected -> NewTaskRoute.REMOTE_TASK
    else -> NewTaskRoute.GO_CONNECT
}
