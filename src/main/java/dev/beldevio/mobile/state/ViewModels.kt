/*
 * Turns model cards, memory entries, rules and errors into what the screens show: subtitle
 * strings, sorted row lists and string resource ids. Each function reads only its arguments and a
 * caller-supplied now, so its result depends only on its inputs and the functions can be called in
 * any order.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.ActionKind
import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.agent.MemoryEntry
import dev.beldevio.mobile.agent.Rule
import dev.beldevio.mobile.agent.relativeAgeRes
import dev.beldevio.mobile.agent.ruleLabel
import dev.beldevio.mobile.agent.ruleStatusSaid

/**
 * 纯逻辑部分：这里的函数**纯计算 + List 操作**，
 * **不碰 DataStore / Keystore / Device Owner / 网络**。
 */

/** 同一条巡检闲话被一键关掉后多久不再重放（5 分钟）。 */
internal const val HINT_REEMIT_COOLDOWN_MS = 5L * 60 * 1000

internal const val RESTORE_VEIL_TIMEOUT_MS = 8000L

/**
 * 冷却判定：正是被关掉的那条，且关掉还没到 [HINT_REEMIT_COOLDOWN_MS]，就彻底跳过。
 */
internal fun hintIsCooling(
    text: String,
    dismissed: String?,
    dismissedAt: Long,
    now: Long,
) = text == dismissed && now - dismissedAt < HINT_REEMIT_COOLDOWN_MS

/**
 * 草稿标题：新建的卡直接用型号；已有的卡用去掉首尾空白的标签，标签为空时退回型号。
 */
internal fun draftLabel(isNew: Boolean, label: String, model: String): String =
    if (!isNew) label.trim().ifBlank { model } else model

/**
 * 当前选中的模型卡汇总成一行副标题，并给出它能否用来跑本地任务。
 * 标签超过 12 个字符时截断加省略号。
 */
internal fun localModelGlance(cards: List<CustomModelDef>, activeId: String?): LocalModelGlance {
    // A null activeId, or one that matches no card, leaves active null, so a stale id shows the
    // "none chosen yet" subtitle.
    val active = cards.firstOrNull { it.id == activeId }
    if (active == null) {
        val sub = if (cards.isEmpty()) "还没配模型"
        else "配了 ${cards.size} 张，还没选哪张跑任务"
        return LocalModelGlance(sub, usable = false)
    }
    // A 15-character label keeps its first 12 characters plus an ellipsis, while a label of
    // exactly 12 stays whole.
    val name = if (active.label.length <= 12) active.label else "${active.label.take(12)}…"
    // The checks run in order, so a card missing both the key and the URL reports only the missing
    // key, and checked is true only for a card whose supportsTasks is true.
    return when {
        !active.hasKey ->
            LocalModelGlance("当前「$name」：还没填 Key", usable = false)
        active.baseUrl.isBlank() || active.model.isBlank() ->
            LocalModelGlance("当前「$name」：地址或模型名缺一格", usable = false)
        active.supportsTasks == false ->
            LocalModelGlance("当前「$name」：探过了，跑不了本地任务", usable = false)
        active.supportsTasks == null ->
            // 还没探活，不算可用
            LocalModelGlance("当前「$name」：还没探活", usable = false)
        else ->
            LocalModelGlance("当前「$name」· ${active.model}", usable = true)
    }
}

/**
 * 写一条记忆时挤掉了几条：数 before 里不在 after 中、且不是刚编辑那条的条目，
 * 而不是按容量差算。
 */
internal fun memorySqueezed(before: List<MemoryEntry>, after: List<MemoryEntry>, editedId: String?): Int {
    // Example: before {a,b,c}, after {b,c}: with editedId a the count is 0, and with editedId null
    // it is 1.
    val kept = after.map { it.id }.toSet()
    return before.count { it.id !in kept && it.id != editedId }
}

/**
 * Newest entries come first, and the stable sort keeps equal timestamps in input order.
 */
internal fun memoryRows(list: List<MemoryEntry>, now: Long): List<MemoryRow> =
    list.sortedByDescending { it.updatedAt }
        .map { e ->
            MemoryRow(
                id = e.id,
                kind = e.kind,
                text = e.text,
                source = e.source,
                age = relativeAgeRes(e.updatedAt, now),
            )
        }

/**
 * A count of 0 is empty, 20 or more is full, and 1 to 19 is some.
 */
internal fun memoryGlance(count: Int): Int = when {
    count == 0 -> R.string.memory_glance_empty
    count >= 20 -> R.string.memory_glance_full
    else -> R.string.memory_glance_some
}

/**
 * Sorting by id keeps row order fixed no matter how the input list is ordered.
 */
internal fun ruleRows(list: List<Rule>, now: Long): List<RuleRow> =
    list.sortedBy { it.id }
        .map { r ->
            RuleRow(
                id = r.id,
                label = ruleLabel(r),
                status = ruleStatusSaid(r, now),
                enabled = r.enabled,
                costly = r.action == ActionKind.ASK,
            )
        }

/**
 * 规则列表的一句汇总：分开说设了几条、开着几条，全关时单独说明。
 */
internal fun rulesGlance(rows: List<RuleRow>): String {
    if (rows.isEmpty()) return "还没设过自动规则"
    // Example: three rows with none enabled gives the all-off sentence, and three rows with two
    // enabled gives "设了 3 条 · 2 条开着".
    val on = rows.count { it.enabled }
    return if (on == 0) "设了 ${rows.size} 条 · 全都关着，不会自己动"
    else "设了 ${rows.size} 条 · $on 条开着"
}

/**
 * 把异常原文挡在气泡外面：消息为空或带内部术语时用 [fallback] 兜底，否则原样返回。
 */
internal fun Throwable.uiMessage(fallback: String): String {
    // A null or blank message returns the fallback early.
    val msg = this.message?.takeIf { it.isNotBlank() } ?: return fallback
    // The match is a case-sensitive substring test, so any message containing "seq" anywhere, even
    // inside a longer word, gets the fallback.
    val leaky = INTERNAL_TERMS.any { term -> msg.contains(term) }
    return if (leaky) fallback else msg
}

// 不该出现在用户可见消息里的内部术语。
private val INTERNAL_TERMS = listOf(
    "信封", "内层消息", "加密形态", "canonical", "Canonical", "payload", "Payload",
    "摘要", "帧缺", "digest", "Digest", "seq", "明文", "验签", "mac", "nonce",
)
