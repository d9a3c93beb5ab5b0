/*
 * Pure reminder logic with no stored state: every function takes the current time and zone from
 * the caller. It hands out paired alarm ids from a range derived from the wall clock. It computes
 * when the first alarm fires (due time minus any advance) and formats rows into Chinese text for
 * listings, cancel checks and missed-reminder summaries. reminderLine is the shared per-row
 * formatter, built from absoluteClock and relativeWord. reminderLines sorts and numbers rows, and
 * planReminderCancel reuses it when an id is not found. fitAdvance vets an advance before it is
 * stored, and planRecovery splits rows by due time after a restart.
 */
package dev.beldevio.mobile.agent

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 本机提醒的纯逻辑——闹钟、回调、UI 都不在这层。
 */

/** 闹钟/通知号的起点。 */
private const val ID_BASE = 1_000_000

/** ID_BASE 之上号段的跨度；每条提醒占一对相邻的号。 */
private const val ID_SPAN = 200_000L

/** “稍后再说”往后推几分钟复响一次。 */
const val SNOOZE_MINUTES = 10

/**
 * The pattern has only numeric fields, and the fixed locale keeps the output the same whatever the
 * device locale is.
 */
private val WHEN: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ENGLISH)
/**
 * Short weekday text under Locale.CHINA, such as 周一.
 */
private val WEEK: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE", Locale.CHINA)

/** 这条提醒主闹钟的号——取消时按它认一条提醒。 */
fun reminderAlarmId(row: ReminderRow): Int = row.id

/** 提前版闹钟的号：主号 + 1。 */
fun reminderAdvanceId(row: ReminderRow): Int = row.id + 1

/**
 * 这条提醒头一发闹钟的触发时刻：带提前量的话是到点减提前量，没有就是到点本身。
 */
fun reminderFirstFireMillis(row: ReminderRow): Long =
    row.atMillis - (row.advanceMinutes ?: 0) * 60_000L

/**
 * “稍后再说”：从 [nowMillis] 起往后 [minutes] 分钟再响一次，号和事情原样，不再带提前量。
 */
fun snoozedRow(row: ReminderRow, nowMillis: Long, minutes: Int = SNOOZE_MINUTES): ReminderRow =
    row.copy(atMillis = nowMillis + minutes * 60_000L, advanceMinutes = null)

/**
 * 分配新号：从墙钟算出号段里的起点，每次跳两个号，直到主号和提前版号（主号 + 1）都没被占。
 * [existing] 是现有提醒的主号，每个主号连带它的 +1 都算已占。
 */
fun nextReminderId(existing: Collection<Int>, wallMillis: Long): Int? {
    // Sized for two entries per existing id.
    val used = HashSet<Int>(existing.size * 2 + 2)
    existing.forEach {
        // Both the main id and its +1 count as taken, so a new pair cannot overlap either slot of
        // an old one.
        used += it
        used += it + 1
    }
    // Example: wallMillis 1_700_000_123_456 leaves remainder 123_456, so the first candidate is
    // 1_123_456.
    var candidate = ((wallMillis % ID_SPAN).toInt() + ID_BASE)
    // 整个号段都没有空位时返回 null。
    repeat((ID_SPAN / 2).toInt()) {
        // A candidate is rejected even when only its +1 collides with an existing main id.
        if (candidate !in used && candidate + 1 !in used) return candidate
        candidate += 2                       // 跳跃：保留奇偶一致
        if (candidate >= ID_BASE + ID_SPAN) candidate = ID_BASE
    }
    // Reached after ID_SPAN / 2 = 100_000 tries without a free pair.
    return null
}

/**
 * 一条提醒的人话：绝对时分 + 星期、离现在多远、哪件事、号和提前量。
 */
fun reminderLine(row: ReminderRow, nowMillis: Long, zone: ZoneId): String {
    // Uses the due time, not the first fire time, so the weekday matches the clock text.
    val fireAt = Instant.ofEpochMilli(row.atMillis).atZone(zone)
    val parts = buildList {
        // The id always comes first, because cancelling works only by this number.
        add("号 ${row.id}")
        // 不在 1..1440 分钟内的提前量不报，这一行照常列。
        val adv = row.advanceMinutes?.takeIf { it in 1..1440 }
        if (adv != null) add("提前 $adv 分钟")
    }
    // A blank title shows as 没写事情, and the bracket holds the id plus any advance.
    return "${absoluteClock(row.atMillis, zone)} ${fireAt.format(WEEK)} ${relativeWord(row.atMillis - nowMillis)}" +
        "「${row.title.ifBlank { "没写事情" }}」" +
        "［${parts.joinToString("·")}］"
}

/** 把绝对时刻讲成“MM-dd HH:mm”。 */
fun absoluteClock(atMillis: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(atMillis).atZone(zone).format(WHEN)

/** 把“离现在多远”讲成“（还有 N 什么/已在 N 什么前过去）”：≥60 秒折人话（复用 [humanDuration]），<60 秒仍按秒。 */
fun relativeWord(deltaMillis: Long): String {
    // Integer division truncates, so -1_500 ms reads as 1 second ago.
    val absSec = (if (deltaMillis < 0) -deltaMillis else deltaMillis) / 1000
    val word = if (absSec < 60) "${absSec.coerceAtLeast(0)} 秒"
    else humanDuration(absSec.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    // A delta of exactly zero counts as still to come.
    return if (deltaMillis >= 0) "（还有 $word）" else "（已在 $word 前过去）"
}

/**
 * 提前量的裁决：null 就是不提前；不在 1 到 1440 分钟之内、或提前那一下已不在将来的，
 * 降级成不提前并附一句说明。
 */
fun fitAdvance(raw: Int?, atMillis: Long, nowMillis: Long): AdvanceFit {
    if (raw == null) return AdvanceFit(null, null)
    if (raw !in 1..1440) {
        return AdvanceFit(
            null,
            "提前量只认 1 到 1440 分钟，你说的 $raw 分钟这一条就不带提前提醒了。",
        )
    }
    // Example: due 10:05, now 10:00, raw 10 gives 09:55, which is not in the future, so the
    // advance is dropped.
    if (atMillis - raw * 60_000L <= nowMillis) {
        return AdvanceFit(
            null,
            "离正点还不到 $raw 分钟，提前那一下会当场响，所以这一条不带提前提醒。",
        )
    }
    return AdvanceFit(raw, null)
}

/**
 * 账尾补一句：账本整本读不出来、或有行被跳过时照实说；都没有就返回空串。
 */
fun bookCaveat(skipped: Int, unreadable: Boolean): String =
    if (unreadable) {
        " 另外：提醒账本整个读不出来（那个文件坏了），所以这一条是另起一本记的；之前定过的那些到点可能还会响，但这一本上查不到、也取消不了。"
    } else if (skipped > 0) {
        " 另外：账本上有 $skipped 行这次读不出来（已经跳过），它们列不出来也取消不了，只会照旧响。"
    } else ""

/**
 * 清点：按头一发触发时刻排序，至多列 [max] 条，余下的只报条数。空账也照常给话。
 */
fun reminderLines(rows: List<ReminderRow>, nowMillis: Long, zone: ZoneId, max: Int = 20): String {
    if (rows.isEmpty()) {
        return "现在没有待响的提醒（账上 0 条）。这里只列本机助手自己定出去的那些；系统时钟里的闹钟和日历上的日程不在这本账上，看不到也没法替人取消。"
    }
    // Sorting by first fire time can put a row with an advance ahead of one that is due earlier.
    val sorted = rows.sortedBy { reminderFirstFireMillis(it) }
    val body = sorted.take(max).mapIndexed { i, row ->
        "${i + 1}. ${reminderLine(row, nowMillis, zone)}"
    }.joinToString("\n")
    // Example: with 25 rows and max 20, this reports 5 more.
    val more = if (sorted.size > max) "\n另有 ${sorted.size - max} 条没列出来（号在账上，要取消哪一条直接报号）。" else ""
    // The count is the whole book, not just the listed rows.
    return "待响的提醒 ${rows.size} 条：\n$body$more\n" +
        "取消只认行末那个号：先用这一条查，再拿号点名。"
}

/**
 * 取消的裁决：按号找提醒并核对标题；号不在账上、标题对不上或已经到点的，
 * 都给一句说明为什么删不了，否则给出要取消的那一条。
 */
fun planReminderCancel(
    rows: List<ReminderRow>,
    id: Int,
    expectTitle: String?,
    nowMillis: Long,
    zone: ZoneId,
): CancelParse {
    // Matches only the main id, so quoting the +1 advance id finds nothing.
    val target = rows.find { reminderAlarmId(it) == id }
    if (target == null) {
        return CancelParse.Bad(
            "账上没有号 $id 这条待响的提醒。现在账上有 ${rows.size} 条：" +
                (if (rows.isEmpty()) "一条都没有。" else "\n" + reminderLines(rows, nowMillis, zone)) +
                "要么它已经响过、已经被人自己取消了，要么号抄错了——重新查一次再点名，别猜。",
        )
    }
    // A null expectTitle is compared as an empty string.
    if (!eventTitleMatches(target.title, expectTitle.orEmpty())) {
        val liveTitle = target.title.ifBlank { "没写事情" }
        return CancelParse.Bad(
            "号 $id 这条现在叫「$liveTitle」，不是你报的「$expectTitle」。号与标题对不上说明这条被人动过或号抄错了，先重新查一次。",
        )
    }
    // 正点已经到了的，没有可拦的闹钟了。
    // Uses the due time, so a row whose advance has already fired can still be cancelled while
    // the main alarm is ahead.
    if (target.atMillis <= nowMillis) {
        return CancelParse.Bad(
            "「${target.title}」的时间已经到了（${reminderLine(target, nowMillis, zone)}），它要么已经响过，要么在重启期间错过了——没有要拦的那一下了。",
        )
    }
    // Uses the same 1..1440 range as fitAdvance and reminderLine.
    val hasAdvance = (target.advanceMinutes ?: 0) in 1..1440
    return CancelParse.Ok(target, hasAdvance, "取消：${reminderLine(target, nowMillis, zone)}")
}

/** 重启后的裁决：还没到点的重排，已经过点的归为错过，两边都按到点时刻排序。 */
fun planRecovery(rows: List<ReminderRow>, nowMillis: Long): Recovery = Recovery(
    rows.filter { it.atMillis > nowMillis }.sortedBy { it.atMillis },
    rows.filter { it.atMillis <= nowMillis }.sortedBy { it.atMillis },
)

/**
 * 错过提醒的摘要：至多列三条，余下的只报条数；没有就返回空串。
 */
fun missedSummary(rows: List<ReminderRow>, zone: ZoneId): String {
    // An empty result lets the caller skip the summary.
    if (rows.isEmpty()) return ""
    val head = rows.take(3).joinToString("；") { row ->
        "「${row.title.ifBlank { "没写事情" }}」${absoluteClock(row.atMillis, zone)}"
    }
    // Example: with 5 missed rows, three are named and then ，另有 2 条 is added.
    val more = if (rows.size > 3) "，另有 ${rows.size - 3} 条" else ""
    return "$head$more"
}
