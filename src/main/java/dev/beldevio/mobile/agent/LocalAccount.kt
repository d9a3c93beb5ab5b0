/*
 * Turns a local transcript into chat context and builds the bubble texts. Step bubbles start with
 * STEP_MARK, which is how historyFrom keeps them out of context.
 */
package dev.beldevio.mobile.agent

// ── 把跑过的一轮局部转写串起来 ──

/** 上下文里最多留多少行局部对话。 */
const val HISTORY_MAX_LINES = 40

/** 过程转写气泡的前缀。 */
const val STEP_MARK = "· "

/**
 * 把局部对话转写映射成对话上下文消息：user 行 → user，助手气泡 → assistant；
 * 过程行（非用户、以 [STEP_MARK] 开头）只给用户看、不进上下文。
 * 只取最近 [maxLines] 条。
 */
internal fun historyFrom(
    lines: List<AccountLine>,
    maxLines: Int = HISTORY_MAX_LINES,
): List<ChatMsg> {
    // 图说行转成历史行喂回上下文；同名图说只保留第一次出现的那条。
    val sentArtifacts = HashSet<String>()
    // Step lines are dropped before takeLast, so with maxLines 40 the window holds 40 user or
    // assistant lines. A line from the user that starts with STEP_MARK is still kept.
    return lines
        .filterNot { it.text.startsWith(STEP_MARK) && !it.fromUser }
        .takeLast(maxLines)
        .mapNotNull { line ->
            if (line.fromUser) {
                ChatMsg.user(line.text)
            } else {
                val art = artifactOf(line.text)
                when {
                    art == null -> ChatMsg.assistant(line.text)
                    // add returns false for a name already seen, so a repeat maps to null and is
                    // dropped, which can leave fewer than maxLines.
                    sentArtifacts.add(art.name) -> ChatMsg.assistant(artifactHistoryLine(art))
                    else -> null
                }
            }
        }
}

// ── 文案 ──

/** 思考过程里的一步（工具调用）转写气泡文案，例「· 查看页面界面｜成：精简清单…」；详情压成一行、最多 90 字。 */
fun stepBubble(s: AgentStep): String {
    val head = buildString {
        append(STEP_MARK); append(s.title); append(if (s.ok) "｜成" else "｜没成")
        s.detail?.takeIf { it.isNotBlank() }?.let {
            // Runs of whitespace fold to one space before the 90-character cut.
            append("："); append(Regex("\\s+").replace(it, " ").trim().take(90))
        }
    }
    return head
}

/** AI 一句文本（text 块）气泡。 */
fun sayBubble(text: String): String = text.trim()

/** 跑偏打断的友好气泡文案。 */
fun abortBubble(message: String): String = "先停一下：$message"

/** 用户按停的气泡文案：有已做内容就说做到哪了，还没开始动的如实说没动。 */
fun stopBubble(partial: String?): String {
    val state = if (partial.isNullOrBlank()) "这一步还没开始动" else "就做到这儿"
    return "（按了停止，$state）"
}
