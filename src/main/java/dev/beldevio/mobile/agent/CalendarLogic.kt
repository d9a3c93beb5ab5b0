/*
 * Turns loose Chinese date phrases into a checked day span, lays out calendar instances as per-day
 * text for a language model to read aloud, and plans edits and deletes of one event as column
 * writes plus a spoken summary. parseRange tries, in order, an explicit two-ended range, fixed
 * day, week and month words, "+Nd", "未来N…", a single weekday and finally a literal yyyy-MM-dd.
 * Every success passes through mk, which checks order and the 400-day cap and builds the label.
 * formatSchedule, describeEvent and the edit and delete planners all share describeRow, so an
 * event reads the same everywhere. Clock and zone come from the caller, and failures come back as
 * ready-to-speak sentences instead of exceptions.
 */
package dev.beldevio.mobile.agent

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * 日历工具的语义层。**纯逻辑、无 Android 依赖**——时区/当前时刻由调用方注入。
 */

/**
 * 给新建事件挑个写入目标：只在可写、id 有效的日历里挑。
 *
 * 可写日历全没有就返回 null。
 */
fun pickWritableCalendar(rows: List<CalendarRow>): CalendarRow? {
    // Both conditions are required, so an editable row with id 0 or below is never picked.
    val writable = rows.filter { it.canEdit && it.id > 0 }
    if (writable.isEmpty()) return null
    // 优先挑名字跟账户对得上的那本（同名，或以账户 @ 前那段开头）；都对不上就取 id 最小的。
    return writable.firstOrNull { c ->
        c.owner.isNotBlank() &&
            (c.name == c.owner || c.name.startsWith(c.owner.substringBefore('@')))
    } ?: writable.minByOrNull { it.id }
}

/**
 * 时长（分钟）。没给就用 fallback；夹在 5 分钟~24 小时。
 */
fun calendarDurationMin(raw: Int?, fallback: Int = 60): Int =
    ((raw ?: fallback).coerceIn(5, 24 * 60))

/** 一次最多查这么多天。 */
private const val MAX_RANGE_DAYS = 400L

/**
 * RANGE_DAY only parses literal end points; RANGE_MD and RANGE_HM shape every label and clock time
 * in the output.
 */
private val RANGE_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH)
private val RANGE_MD = DateTimeFormatter.ofPattern("MM-dd", Locale.ENGLISH)
private val RANGE_HM = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

const val RANGE_DEFAULT = "今天"

/**
 * 报错句本身就是能直接念出去的完整一句话：说得出人话、指个出路，句末带例子。
 */
const val RANGE_HINT =
    "没说要查哪一段。可用的写法：今天、明天、本周五、下周、本周、本月、未来3天、" +
    "2026-11-25、2026-11-24~2026-11-26。"

/**
 * Returned as the warning by planEventEdit whenever the edited event recurs.
 */
const val SERIES_EDIT_NOTE =
    "这条是重复事件（每周 / 每月那种）：改的是整条系列，以后每一次都跟着变。"

private val RANGE_WS = Regex("\\s+")
/**
 * Only the first separator splits the text; a plain hyphen is not among them, so yyyy-MM-dd end
 * points stay whole.
 */
private val RANGE_SPLIT = Regex("[~～—–]|->|到|至")
/**
 * Count is one to three digits or one Chinese numeral; the unit chooses days, weeks or 30-day
 * months.
 */
private val RANGE_FUTURE = Regex("^(?:未来|接下来|今后|后面)(\\d{1,3}|[一二两三四五六七八九十])(天|日|周|星期|个月|月)$")
private val RANGE_PLUS = Regex("^\\+(\\d{1,3})d$")
// 单个周几，可带 本/这/下/上 前缀。
private val RANGE_WEEKDAY = Regex("^(本|这|下|上)?(?:周|星期|礼拜)([一二三四五六日天1-7])$")

/**
 * Offsets in days from today; 次日 maps to 1, the same as 明天.
 */
private val RANGE_DAYS = mapOf(
    "今天" to 0L, "今日" to 0L,
    "明天" to 1L, "明日" to 1L,
    "后天" to 2L, "次日" to 1L,
    "大后天" to 3L,
    "昨天" to -1L, "昨日" to -1L,
)

/**
 * Offsets in whole weeks from the Monday that starts the current week.
 */
private val RANGE_WEEKS = mapOf(
    "本周" to 0L, "这周" to 0L, "本星期" to 0L, "这星期" to 0L, "这个星期" to 0L,
    "下周" to 1L, "下星期" to 1L, "下个星期" to 1L,
    "上周" to -1L, "上星期" to -1L, "上个星期" to -1L,
)

/**
 * Offsets in months from the first day of the current month.
 */
private val RANGE_MONTHS = mapOf(
    "本月" to 0L, "这个月" to 0L, "当月" to 0L,
    "上月" to -1L, "上个月" to -1L,
    "下月" to 1L, "下个月" to 1L,
)

private val CN_NUM = mapOf('一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4, '五' to 5,
    '六' to 6, '七' to 7, '八' to 8, '九' to 9, '十' to 10)

/** 文字→日子。只认这几种，别的报清楚 */
fun parseRange(raw: String?, today: LocalDate): RangeParse {
    // All whitespace is removed and the text lowercased first, so "未来 3 天" and "+3D" match the
    // same patterns as "未来3天" and "+3d".
    val s = (raw?.trim() ?: "").replace(RANGE_WS, "").lowercase()
    if (s.isEmpty()) return RangeParse.Bad(RANGE_HINT)

    // 显式区间：两个端点各认各的。2026-11-24~2026-11-26、明天到后天，全走这一条
    val sep = RANGE_SPLIT.find(s)
    // Each end goes through parseDay, which knows only day words, weekdays and literal dates, so a
    // week or month word as an end point is reported as unreadable.
    if (sep != null) {
        val a = parseDay(s.substring(0, sep.range.first), today)
            ?: return RangeParse.Bad("区间开头「${s.substring(0, sep.range.first)}」读不懂。$RANGE_HINT")
        val b = parseDay(s.substring(sep.range.last + 1), today)
            ?: return RangeParse.Bad("区间结尾「${s.substring(sep.range.last + 1)}」读不懂。$RANGE_HINT")
        return mk(today, a, b, said = null)
    }

    RANGE_DAYS[s]?.let { d -> val day = today.plusDays(d); return mk(today, day, day, said = null) }
    RANGE_WEEKS[s]?.let { w ->
        val mon = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(w)
        return mk(today, mon, mon.plusDays(6), said = s)
    }
    RANGE_MONTHS[s]?.let { m ->
        val first = today.withDayOfMonth(1).plusMonths(m)
        return mk(today, first, first.with(TemporalAdjusters.lastDayOfMonth()), said = s)
    }

    RANGE_PLUS.find(s)?.let { pl ->
        val n = pl.groupValues[1].toLongOrNull()
            ?: return RangeParse.Bad("「${pl.value}」里的天数读不出来。")
        // Reached for "+0d"; the regex already rules out signs and more than three digits.
        if (n < 1) return RangeParse.Bad("「${pl.value}」得是个正数。")
        // 从今天起 n 天，含今天
        return mk(today, today, today.plusDays(n - 1), said = "未来 $n 天")
    }

    // 未来 N 天/日/周/个月
    RANGE_FUTURE.find(s)?.let { fu ->
        val n0 = cnNum(fu.groupValues[1])
            ?: return RangeParse.Bad("「${fu.value}」里的数量读不出来。")
        val u = when (fu.groupValues[2]) {
            "天", "日" -> 1L; "周", "星期" -> 7L; else -> 30L   // 个月按30天粗算
        }
        // E.g. 未来两周 gives 2 × 7 = 14, so today through today + 13; 未来3个月 gives 90 days.
        val n = n0 * u
        // Catches a zero count such as 未来0天.
        if (n < 1) return RangeParse.Bad("「${fu.value}」得是个正数。")
        return mk(today, today, today.plusDays(n - 1), said = "未来 $n 天")
    }

    // 单个周几
    RANGE_WEEKDAY.find(s)?.let { wd ->
        val dow = dayOfWeekOf(wd.groupValues[2])
            ?: return RangeParse.Bad("「${wd.value}」里的日子读不懂。用 周一 到 周日。")
        val weekShift = when (wd.groupValues[1]) { "下" -> 7L; "上" -> -7L; else -> 0L }
        // A bare weekday starts from the latest one on or before today; a prefixed one starts from
        // this week's Monday, then 下 or 上 shifts it by seven days.
        val day = (if (wd.groupValues[1].isEmpty()) today.with(TemporalAdjusters.previousOrSame(DayOfWeek.of(dow)))
            else today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusDays(dow - 1L)).plusDays(weekShift)
        // 裸「周五」指最近一次，含今天；本周/这周/上周/下周才是钉死的那一周
        val picked = if (weekShift == 0L && wd.groupValues[1].isEmpty() && day.isBefore(today)) day.plusWeeks(1) else day
        return mk(today, picked, picked, said = null)
    }

    // Last resort: a single literal date.
    parseDay(s, today)?.let { d -> return mk(today, d, d, said = null) }
    // The raw input is cut to 40 characters to keep the hint short.
    return RangeParse.Bad("「${raw?.take(40)}」这个时间段读不懂。$RANGE_HINT")
}

/** 单个词/日期 → 那一天。共用给区间两个端点 */
private fun parseDay(s: String, today: LocalDate): LocalDate? {
    RANGE_DAYS[s]?.let { return today.plusDays(it) }
    RANGE_WEEKDAY.find(s)?.let { wd ->
        val dow = dayOfWeekOf(wd.groupValues[2]) ?: return null
        val shift = when (wd.groupValues[1]) { "下" -> 7L; "上" -> -7L; else -> 0L }
        val day = (if (wd.groupValues[1].isEmpty()) today.with(TemporalAdjusters.previousOrSame(DayOfWeek.of(dow)))
            else today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusDays(dow - 1L)).plusDays(shift)
        return if (shift == 0L && wd.groupValues[1].isEmpty() && day.isBefore(today)) day.plusWeeks(1) else day
    }
    // runCatching turns a parse failure into null, so the caller reports the end point as
    // unreadable.
    return runCatching { LocalDate.parse(s, RANGE_DAY) }.getOrNull()
}

/** 「3」→3，「三」→3，「两」→2；只认一位的中文数字，「十二」这种两位的不认 */
private fun cnNum(s: String): Long? = s.toLongOrNull()
    ?: if (s.length == 1) CN_NUM[s[0]]?.toLong() else null

/**
 * Digits 1 to 7 are also accepted, with 1 meaning Monday, matching DayOfWeek.of.
 */
private fun dayOfWeekOf(x: String): Int? = when (x) {
    "一" -> 1; "二" -> 2; "三" -> 3; "四" -> 4; "五" -> 5
    "六" -> 6; "日", "天" -> 7
    else -> x.toIntOrNull()?.takeIf { it in 1..7 }
}

private fun mk(today: LocalDate, a: LocalDate, b: LocalDate, said: String?): RangeParse {
    if (b.isBefore(a)) return RangeParse.Bad(
        "区间倒过来了（${RANGE_MD.format(b)} 在 ${RANGE_MD.format(a)} 前面）。把先后换一下再来。")
    // The count includes both ends, so a single day gives 1.
    val days = ChronoUnit.DAYS.between(a, b) + 1
    if (days > MAX_RANGE_DAYS) return RangeParse.Bad(
        "这一段跨了 $days 天，一次查不完。缩小到一周或一个月再来查。")
    val range = if (a == b) RANGE_MD.format(a) else "${RANGE_MD.format(a)}~${RANGE_MD.format(b)}"
    // A caller-given phrase wins; a single day gets a relative word such as 明天; a multi-day span
    // shows its day count.
    val word = when {
        said != null -> "$said（$range）"
        a == b -> "${dayWord(today, a)}（$range）"
        else -> "$range（$days 天）"
    }
    return RangeParse.Span(DateRange(a, b, word))
}

/**
 * 一段范围的安排 → 一屏文字。**按天分组**——LLM 念起来才有顺序感。
 *
 * 「没有」是明确的一句，不含糊成一片空白。超过 max 条的只报个数。
 */
fun formatSchedule(
    range: DateRange,
    rows: List<InstanceRow>,
    zone: ZoneId,
    calendarCount: Int,
    max: Int = 40,
): String {
    // An empty result is still one complete sentence that names how many calendars were searched.
    if (rows.isEmpty()) {
        return "${range.said}没有安排（翻了 $calendarCount 本日历）。"
    }
    // Sorting comes before the cap, so the earliest max rows are kept.
    val shown = rows.sortedBy { it.beginMillis }.take(max)
    // Rows are grouped by their start date in the given zone, and groupBy keeps the sorted order
    // of days; a row that crosses midnight is listed only under its start day.
    val body = shown.groupBy { atZone(it.beginMillis, zone).toLocalDate() }
        .entries.joinToString("\n") { (date, list) ->
            val head = "${RANGE_MD.format(date)} ${weekWord(date)}："
            head + "\n" + list.joinToString("\n") { "  " + describeRow(it, zone) }
        }
    // E.g. 55 rows with max 40 shows 40 and reports 15 more.
    val more = if (rows.size > max) "\n另有 ${rows.size - max} 条没列出来（这一段太挤，缩小到某一天再查）。" else ""
    // The headline count is every row, including any that were not listed.
    return "查了 ${range.said}，一共 ${rows.size} 条：\n$body$more"
}

private fun atZone(millis: Long, zone: ZoneId) = Instant.ofEpochMilli(millis).atZone(zone)

/**
 * 一个实例 → 一句人话：「09:00–10:00 面试（会议室3）［Personal·号 4107］」。
 */
private fun describeRow(r: InstanceRow, zone: ZoneId): String {
    val title = r.title.ifBlank { "没写标题的事件" }
    val where = r.location.trim().takeIf { it.isNotEmpty() }?.let { "（$it）" }.orEmpty()
    // Calendar name, a positive event id and the recurring mark are joined with ·; if none is
    // present the bracket is left out.
    val who = listOfNotNull(
        r.calendar.trim().takeIf { it.isNotEmpty() },
        r.eventId.takeIf { it > 0 }?.let { "号 $it" },
        if (r.recurring) "重复" else null,
    ).takeIf { it.isNotEmpty() }?.joinToString("·")?.let { "［$it］" }.orEmpty()
    val b = atZone(r.beginMillis, zone)
    val e = atZone(r.endMillis, zone)
    // All-day events show 全天 with no times; a timed event ending on a later day shows its end date
    // as well.
    val clock = if (r.allDay) {
        "全天"
    } else if (e.toLocalDate() == b.toLocalDate()) {
        "${RANGE_HM.format(b)}–${RANGE_HM.format(e)}"
    } else {
        // 跨天的定时事件——写明到哪天几点
        "${RANGE_HM.format(b)} 起（到 ${RANGE_MD.format(e.toLocalDate())} ${RANGE_HM.format(e)}）"
    }
    return "$clock $title$where$who"
}

/**
 * Days more than two away in either direction fall back to the weekday name.
 */
private fun dayWord(today: LocalDate, d: LocalDate) = when (ChronoUnit.DAYS.between(today, d)) {
    0L -> "今天"; 1L -> "明天"; 2L -> "后天"; -1L -> "昨天"
    else -> weekWord(d)
}

/**
 * dayOfWeek.value runs 1 to 7 from Monday, so minus one indexes into the seven characters.
 */
private fun weekWord(d: LocalDate) = "周" + "一二三四五六日"[d.dayOfWeek.value - 1]

/**
 * 事件 → 一句人话，格式跟日程里的一行相同。
 */
fun describeEvent(now: EventSnapshot, zone: ZoneId): String = describeRow(rowOf(now), zone)

/**
 * Fields are passed by position, so this order has to follow the InstanceRow constructor.
 */
private fun rowOf(now: EventSnapshot) = InstanceRow(
    now.title, now.calendarName, now.location, now.allDay,
    now.beginMillis, now.endMillis, now.eventId, now.recurring,
)

/**
 * 几个可选改动 → 要写进去的列和给用户看的汇总。纯函数。
 *
 * 错误句就是给模型念的——每一种都指个出路。
 * 重复事件改的是整条系列，回执里带上提醒。
 */
fun planEventEdit(
    now: EventSnapshot,
    zone: ZoneId,
    wallNow: java.time.LocalDateTime,
    title: String?,
    timeText: String?,
    durationMinutes: Int?,
    location: String?,
    note: String?,
): EditParse {
    // Keys are CalendarContract.Events column names; LinkedHashMap keeps them in the order they
    // were added.
    val writes = LinkedHashMap<String, Any>()
    val summary = ArrayList<String>()

    val newTitle = title?.trim()?.takeIf { it.isNotEmpty() }
    // The field is skipped when absent or when it equals the current value after trimming, so only
    // real changes are written and summarised.
    run {
        val v = newTitle ?: return@run
        if (v == now.title.trim()) return@run
        writes["title"] = v
        summary += "标题：「${now.title.trim().ifBlank { "没写标题" }}」→「${v}」"
    }

    val newLocation = location?.trim()?.takeIf { it.isNotEmpty() }
    run {
        val v = newLocation ?: return@run
        if (v == now.location.trim()) return@run
        writes["eventLocation"] = v
        summary += "地点：${now.location.trim().ifBlank { "（原来没写）" }}→「$v」"
    }

    val newNote = note?.trim()?.takeIf { it.isNotEmpty() }
    run {
        val v = newNote ?: return@run
        if (v == now.note.trim()) return@run
        writes["description"] = v
        val was = now.note.trim().ifBlank { "（原来没写）" }
        // The summary gives only the new note's length, not its text.
        summary += "说明：$was→改了（${v.length} 个字）"
    }

    var begin = now.beginMillis
    var end = now.endMillis
    if (!timeText.isNullOrBlank()) {
        when (val w = parseWhen(timeText, wallNow)) {
            is WhenParse.Bad -> return EditParse.Bad(w.hint)
            is WhenParse.At -> {
                begin = w.at.atZone(zone).toInstant().toEpochMilli()
                // The old length is rounded up to whole minutes: 90 min 30 s is 5,430,000 ms,
                // which gives 91; a zero or negative length falls back to 60.
                val oldMin = ((now.endMillis - now.beginMillis + 59_999) / 60_000).toInt()
                val min = calendarDurationMin(durationMinutes, oldMin.takeIf { it > 0 } ?: 60)
                end = begin + min * 60_000L
                // describeEvent(now) shows the event's old time before the arrow.
                summary += "时间：${describeEvent(now, zone)} → ${w.said}，$min 分钟"
                if (now.allDay) {
                    // 原来占的是整天，挪到具体几点就不再是了
                    writes["allDay"] = 0
                    summary += "原来占的是整天，现在改成具体几点"
                }
            }
        }
    } else if (durationMinutes != null) {
        if (now.allDay) {
            return EditParse.Bad(
                "「${now.title.ifBlank { "没写标题" }}」是全天事件，只改时长没意义。" +
                    "要改成几点到几点，把 time 一起给我。")
        }
        val min = calendarDurationMin(durationMinutes)
        end = begin + min * 60_000L
        summary += "时长：改成 $min 分钟"
    }

    // No arguments at all gets its own message, separate from arguments that simply match the
    // current values below.
    if (newTitle == null && timeText.isNullOrBlank() && durationMinutes == null &&
        newLocation == null && newNote == null) {
        return EditParse.Bad(
            "没说要改什么。title / time / durationMinutes / location / note 里至少给一个，不然这一条不用动。")
    }
    if (summary.isEmpty()) {
        return EditParse.Bad(
            "你给的这几样跟现在一模一样（${describeEvent(now, zone)}），这一条没什么可改的。")
    }

    // dtstart and dtend are written only when they differ from the stored values.
    if (begin != now.beginMillis) writes["dtstart"] = begin
    if (end != now.endMillis) writes["dtend"] = end
    if (writes.containsKey("dtstart") || writes.containsKey("dtend")) {
        // 改了时间就一起写上时区：沿用事件自己的，没有就用当前时区
        writes["eventTimezone"] = now.timezone.ifBlank { zone.id }
    }

    // A non-recurring event returns an empty warning.
    val warning = if (now.recurring) SERIES_EDIT_NOTE else ""
    return EditParse.Ok(EventEdit(writes, summary), warning)
}

/**
 * 删除范围是不是整条系列：只认 "series"（去掉首尾空白、不分大小写）。
 */
fun deleteCoversSeries(scope: String?): Boolean =
    scope?.trim()?.lowercase() == "series"

/**
 * 模型给了标题，就拿它对一下眼前这条——对不上就不该删。
 * 去掉空白、不分大小写；没给标题就不拦。
 */
fun eventTitleMatches(actual: String, expected: String): Boolean {
    // All whitespace is removed, not just at the ends.
    fun norm(s: String) = s.trim().lowercase().replace(Regex("\\s+"), "")
    val a = norm(actual); val e = norm(expected)
    // An empty expected title after normalising always matches, so a blank title never blocks.
    if (e.isEmpty()) return true
    // 相等或互相包含（两个方向谁包含谁都算）就算对上
    return a == e || a.contains(e) || e.contains(a)
}

fun planEventDelete(now: EventSnapshot, zone: ZoneId, scope: String?): DeleteParse {
    val what = describeEvent(now, zone)
    // A recurring event needs scope "series"; for a non-recurring one the scope is ignored.
    if (now.recurring && !deleteCoversSeries(scope)) {
        // 重复事件删一行 = 删整条系列；没明说 scope="series" 就先停下来，让模型跟用户确认
        return DeleteParse.Bad(
            "「$what」这条是重复事件：删那一行等于整条系列都删，以后的每一次都没了。" +
            "要整条删就先跟用户说清这一点，他点头了再带 scope=\"series\" 来一次；" +
            "只想取消这一次的话我做不到，让用户在系统日历里删那一次。**没有删成功，不要说已经删掉了。**")
    }
    // The Ok text repeats the event line, so the reply names exactly what was removed.
    val scopeNote = if (now.recurring) "整条重复系列（以后每一次都没了）" else "这一条"
    return DeleteParse.Ok("删掉$scopeNote：$what")
}
