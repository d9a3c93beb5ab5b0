/*
 * Memory entries are kept as immutable lists: each operation takes the current list and returns a
 * new one for the caller to store. Upserts merge on exact normalised text, edits are a remove then
 * an upsert, and capping keeps the last MEMORY_LIMIT by position.
 */
package dev.beldevio.mobile.agent

import dev.beldevio.mobile.R

// 本机记得的事 —— 纯函数：不碰 Context，不读 DataStore。

/** 条数封顶。 */
const val MEMORY_LIMIT = 20
/** 单条字数上限。 */
const val MEMORY_TEXT_MAX = 120

/**
 * 写入一条记忆。同文就地刷新（种类、来源、时间），不长出重复条目。纯。
 */
fun applyMemoryUpsert(
    list: List<MemoryEntry>,
    kind: MemoryKind,
    text: String,
    source: String?,
    now: Long,
    idOf: (Long) -> String = { "m-$it" },
): Pair<List<MemoryEntry>, String> {
    // Whitespace runs collapse before truncation, so text differing only in spacing merges into
    // one entry.
    val cleaned = text.replace(Regex("\\s+"), " ").trim().take(MEMORY_TEXT_MAX)
    require(cleaned.isNotEmpty()) { "空的一句话不配进长期记忆" }
    val existing = list.firstOrNull { it.text == cleaned }
    return if (existing != null) {
        val updated = existing.copy(kind = kind, source = source ?: existing.source, updatedAt = now)
        (list.filter { it.id != existing.id } + updated).capped() to existing.id
    } else {
        val entry = MemoryEntry(idOf(now), kind, cleaned, source, now)
        (list + entry).capped() to entry.id
    }
}

/** 忘掉一条。纯。 */
fun applyMemoryRemove(list: List<MemoryEntry>, id: String): List<MemoryEntry> =
    list.filterNot { it.id == id }

/** 改写一条 = 原子地换掉。等同：忘旧 + 记新。纯。 */
fun applyMemoryEdit(
    list: List<MemoryEntry>,
    id: String,
    kind: MemoryKind,
    text: String,
    source: String?,
    now: Long,
    idOf: (Long) -> String = { "m-$it" },
): Pair<List<MemoryEntry>, String> = applyMemoryUpsert(list.filterNot { it.id == id }, kind, text, source, now, idOf)

/**
 * Trims from the front, dropping the oldest or least recently refreshed entries; 21 entries keep
 * the last 20.
 */
private fun List<MemoryEntry>.capped(): List<MemoryEntry> =
    if (size > MEMORY_LIMIT) takeLast(MEMORY_LIMIT) else this

/** 渲染成记忆块。空也要说一声。纯。 */
fun renderMemoryBlock(list: List<MemoryEntry>): String {
    if (list.isEmpty()) {
        return "【本机记忆】\n" +
            "（本机记忆：暂无条目。用户明说「记住/以后都/一直」时用 remember_local 落一条，别擅自沉淀。）"
    }
    val lines = list.joinToString("\n") { e ->
        "- [${e.kind.label}] ${e.text}（id=${e.id}${e.source?.let { "，来源：$it" } ?: ""}）"
    }
    return "【本机记忆】\n$lines"
}

/**
 * 这句话像不像敏感信息？纯。返回原因，没有返回 null。
 * 这里只拦几种一眼看穿的。
 */
fun memorySecretReason(text: String): String? = when {
    // Checks run in order and the first match wins, so text holding both a key and a phone number
    // reports the key.
    Regex("sk-[A-Za-z0-9_\\-]{12,}").containsMatchIn(text) ->
        "看着像 API Key。密钥只存在系统密钥库里，不进记忆。"
    Regex("(?i)bearer\\s+[A-Za-z0-9._\\-]{12,}").containsMatchIn(text) ->
        "看着像访问令牌，不进记忆。"
    Regex("1[3-9]\\d{9}").containsMatchIn(text) ->
        "里面有手机号。记忆只记指代（例如「妈妈的备注名存在通讯录，用 contacts_query 查」），号码留在通讯录里。"
    Regex("\\d{15,19}").containsMatchIn(text) ->
        "里面有一长串数字（卡号/证件号一类），这类不进记忆。"
    Regex("-?\\d{1,3}\\.\\d{4,}\\s*[,，]\\s*-?\\d{1,3}\\.\\d{4,}").containsMatchIn(text) ->
        "里面有精确坐标。要记就记地名，坐标不进记忆。"
    else -> null
}

/** 不带原因的便捷判定。纯。 */
fun memoryAcceptable(text: String): Boolean = memorySecretReason(text) == null

/** 「N 天前」按多久取一档措辞。 */
fun relativeAgeRes(at: Long, now: Long): Pair<Int, Int> {
    // Future timestamps clamp to just now. Example: 90 minutes gives hours with 1, and 45 days
    // gives months with 1, counting a month as 30 days.
    val mins = ((now - at) / 60_000L).coerceAtLeast(0)
    return when {
        mins < 1 -> R.string.dur_just_now to 0
        mins < 60 -> R.string.dur_minutes_ago to mins.toInt()
        mins < 24 * 60 -> R.string.dur_hours_ago to (mins / 60).toInt()
        mins < 30 * 24 * 60 -> R.string.dur_days_ago to (mins / (24 * 60)).toInt()
        else -> R.string.dur_months_ago to (mins / (30 * 24 * 60)).toInt()
    }
}
