/*
 * Turns free-form reminder text into a concrete future time plus a short Chinese label, or a Bad
 * hint explaining accepted forms. parseWhen normalizes the input, then tries forms in a fixed
 * order: relative offset, bare clock time, date alone, then the absolute date-time patterns. The
 * first form that matches decides the result. dayWord supplies the day wording for the date-based
 * forms.
 */
package dev.beldevio.mobile.agent

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Tried in list order and the first successful parse wins; every pattern needs hours and minutes.
 */
private val ABSOLUTE: List<DateTimeFormatter> =
    listOf(
        // parseWhen lowercases its input first, so the ISO separator arrives as 't'.
        DateTimeFormatter.ofPattern("yyyy-MM-dd't'HH:mm", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.ENGLISH),
    )
private val DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH)
private val SHORT = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ENGLISH)

/**
 * Parse a time for a reminder. [raw] is the text to read; relative forms such
 * as "+30m" are measured from [now].
 */
fun parseWhen(
    raw: String?,
    now: LocalDateTime,
): WhenParse {
    // Lowercasing lets "+2H" match the unit regex, and the full-width colon is mapped so "20：00"
    // reads as a time.
    val s = raw?.trim()?.lowercase(Locale.ROOT)?.replace('：', ':') ?: ""
    if (s.isEmpty()) {
        return WhenParse.Bad("没给时间。用 HH:mm（例 20:00）、yyyy-MM-dd HH:mm，或 +30m / +2h 这种相对量。")
    }

    // "+30m" / "+2h" / "+3d", counted from now.
    Regex("""^\+(\d+)\s*([mhd])$""").find(s)?.let { m ->
        val n = m.groupValues[1].toIntOrNull() ?: return WhenParse.Bad("相对量读不出数字：$raw")
        // A digit run too large for Int has already returned Bad above.
        val at =
            when (m.groupValues[2]) {
                "m" -> now.plusMinutes(n.toLong())
                "h" -> now.plusHours(n.toLong())
                else -> now.plusDays(n.toLong())
            }
        val unit =
            when (m.groupValues[2]) {
                "m" -> "分钟"
                "h" -> "小时"
                else -> "天"
            }
        // Example: at 10:00, "+30m" gives 10:30 with the label "30 分钟后（MM-dd 10:30）".
        return WhenParse.At(at, "$n ${unit}后（${SHORT.format(at)}）")
    }

    // Bare "HH:mm" -> today; tomorrow if that time has passed.
    Regex("^(\\d{1,2}):(\\d{2})$").find(s)?.let { m ->
        val h = m.groupValues[1].toIntOrNull() ?: return WhenParse.Bad("小时读不出：$raw")
        val min = m.groupValues[2].toIntOrNull() ?: return WhenParse.Bad("分钟读不出：$raw")
        // The regex accepts any one- or two-digit hour and any two-digit minute, so the range is
        // enforced here.
        if (h > 23 || min > 59) {
            return WhenParse.Bad("这个钟点不存在（$raw）。用 24 小时制，例如 20:00。")
        }
        val today = now.withHour(h).withMinute(min).withSecond(0).withNano(0)
        // A time equal to now counts as passed. Example: at 21:00, "20:00" becomes 20:00 tomorrow.
        val at = if (today.isAfter(now)) today else today.plusDays(1)
        val day = if (at.toLocalDate() == now.toLocalDate()) "今天" else "${at.dayOfMonth} 日"
        return WhenParse.At(at, String.format("$day %02d:%02d", at.hour, at.minute))
    }

    // "2026-11-25" -> 09:00 that day.
    runCatching { LocalDate.parse(s, DAY) }.getOrNull()?.let { d ->
        val at = d.atTime(9, 0)
        // A bare date always means 09:00, so today's date is rejected once 09:00 has passed.
        if (!at.isAfter(now)) {
            return WhenParse.Bad("$raw 这个日期已经过去了，请给一个以后的时间。")
        }
        return WhenParse.At(at, "${dayWord(now, at)} ${SHORT.format(at)}")
    }

    for (f in ABSOLUTE) {
        runCatching { LocalDateTime.parse(s, f) }.getOrNull()?.let { at ->
            if (!at.isAfter(now)) {
                return WhenParse.Bad("$raw 这个时间已经过去了（现在 ${SHORT.format(now)}）。给一个以后的时间，或者用 +30m 这种说法。")
            }
            return WhenParse.At(at, "${dayWord(now, at)} ${SHORT.format(at)}")
        }
    }

    return WhenParse.Bad("时间读不懂（$raw）。可用的写法：20:00、2026-11-25 09:30、+30m、+2h。")
}

private fun dayWord(
    now: LocalDateTime,
    at: LocalDateTime,
): String {
    val d = at.toLocalDate()
    // Counts calendar days between the dates, not 24-hour spans, so 23:00 to 01:00 the next
    // morning gives 1.
    val days = d.toEpochDay() - now.toLocalDate().toEpochDay()
    return when {
        days == 0L -> "今天"
        days == 1L -> "明天"
        days == 2L -> "后天"
        // Beyond two days ahead, a same-year date shows month, day and a short Chinese weekday;
        // any other year shows yyyy-MM-dd.
        d.year == now.year -> "${d.monthValue} 月 ${d.dayOfMonth} 日 ${d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.CHINA)}"
        else -> DAY.format(d)
    }
}
