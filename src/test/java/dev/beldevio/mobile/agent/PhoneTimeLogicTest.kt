package dev.beldevio.mobile.agent

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The date and time reading the phone tools rest on, on its edge cases. */
class PhoneTimeLogicTest {
    // A Wednesday evening.
    private val now = LocalDateTime.of(2026, 11, 25, 21, 0)
    private val today: LocalDate = now.toLocalDate()

    private fun at(raw: String?) = (parseWhen(raw, now) as WhenParse.At).at
    private fun bad(raw: String?) = (parseWhen(raw, now) as WhenParse.Bad).hint
    private fun span(raw: String?) = (parseRange(raw, today) as RangeParse.Span).range.let { it.start to it.end }
    private fun rangeBad(raw: String?) = (parseRange(raw, today) as RangeParse.Bad).hint

    @Test
    fun whenReadsRelativeClockDateAndAbsoluteForms() {
        assertEquals(now.plusMinutes(30), at("+30m"))
        assertEquals(now.plusHours(2), at(" +2H "))
        // A clock time that has passed today (or is now) rolls to tomorrow; the full-width colon reads too.
        assertEquals(LocalDateTime.of(2026, 11, 26, 20, 0), at("20：00"))
        assertEquals(LocalDateTime.of(2026, 11, 26, 21, 0), at("21:00"))
        assertEquals(LocalDateTime.of(2026, 11, 25, 23, 5), at("23:05"))
        // A bare date means 09:00 that day.
        assertEquals(LocalDateTime.of(2026, 11, 27, 9, 0), at("2026-11-27"))
        assertEquals(LocalDateTime.of(2026, 12, 1, 8, 30), at("2026/12/01 08:30"))
        assertEquals("明天 11-26 09:00", (parseWhen("2026-11-26 09:00", now) as WhenParse.At).said)
    }

    @Test
    fun whenRefusesMissingImpossibleAndPastTimes() {
        assertTrue(bad(null).startsWith("没给时间"))
        assertTrue(bad("24:00").startsWith("这个钟点不存在"))
        assertTrue(bad("2026-11-25").contains("已经过去了"))
        assertTrue(bad("2026-11-25 20:59").contains("已经过去了"))
        assertTrue(bad("+99999999999m").startsWith("相对量读不出数字"))
        assertTrue(bad("明早").startsWith("时间读不懂"))
    }

    @Test
    fun rangeReadsDayWeekMonthAndCountedSpans() {
        assertEquals(today to today, span(RANGE_DEFAULT))
        assertEquals(LocalDate.of(2026, 11, 23) to LocalDate.of(2026, 11, 29), span("本周"))
        assertEquals(LocalDate.of(2026, 11, 30) to LocalDate.of(2026, 12, 6), span("下 周"))
        assertEquals(LocalDate.of(2026, 12, 1) to LocalDate.of(2026, 12, 31), span("下个月"))
        assertEquals(today to today.plusDays(13), span("未来两周"))
        assertEquals(today to today.plusDays(2), span("+3D"))
        // A bare weekday means the next one (today included); 上/下 pin the week.
        assertEquals(LocalDate.of(2026, 11, 30).let { it to it }, span("周一"))
        assertEquals(today to today, span("星期三"))
        assertEquals(LocalDate.of(2026, 11, 16).let { it to it }, span("上周一"))
        // 次日 is the next day, and 本周五 is this week's Friday, also as a span's end.
        assertEquals(today.plusDays(1) to today.plusDays(1), span("次日"))
        assertEquals(LocalDate.of(2026, 11, 27).let { it to it }, span("本周五"))
        assertEquals(today to LocalDate.of(2026, 11, 27), span("今天到本周五"))
        assertEquals(today.plusDays(1) to today.plusDays(2), span("明天到后天"))
        assertEquals(LocalDate.of(2026, 11, 24) to LocalDate.of(2026, 11, 26), span("2026-11-24~2026-11-26"))
    }

    @Test
    fun rangeRefusesReversedTooLongZeroAndUnknownSpans() {
        assertTrue(rangeBad("2026-11-26~2026-11-24").startsWith("区间倒过来了"))
        assertTrue(rangeBad("2026-01-01~2027-12-31").contains("一次查不完"))
        assertTrue(rangeBad("+0d").contains("得是个正数"))
        assertTrue(rangeBad("未来0天").contains("得是个正数"))
        assertTrue(rangeBad("本周~下周").startsWith("区间开头「本周」读不懂"))
        assertTrue(rangeBad("").startsWith("没说要查哪一段"))
    }

    @Test
    fun alarmTakesOnlyTodayOrTomorrowAndTimerRoundsUpToWholeMinutes() {
        val tomorrow = planAlarm("+2h", now) as AlarmPlan.Ok
        assertEquals(listOf(23, 0), listOf(tomorrow.hour, tomorrow.minute))
        assertEquals(false, tomorrow.wantsTomorrow)
        assertTrue((planAlarm("7:00", now) as AlarmPlan.Ok).wantsTomorrow)
        assertTrue(planAlarm("2026-11-28 07:00", now) is AlarmPlan.Bad)

        assertEquals(TimerPlan.Ok(2, true, (planTimer(0, 90) as TimerPlan.Ok).said), planTimer(0, 90))
        assertEquals("1 小时 1 分钟", (planTimer(61, null) as TimerPlan.Ok).said)
        assertTrue(planTimer(1439, 120) is TimerPlan.Bad)
        assertTrue(planTimer(-1, 30) is TimerPlan.Bad)
        assertTrue(planTimer(null, 0) is TimerPlan.Bad)
    }

    @Test
    fun phoneNumbersAreCleanedOrRefused() {
        assertEquals(PhoneParse.Ok("+8613800138000"), planPhone("TEL:+86 (138) 0013-8000"))
        assertTrue((planPhone("张三") as PhoneParse.Bad).hint.contains("contact_find"))
        assertTrue((planPhone("138+0013") as PhoneParse.Bad).hint.contains("+ 位置不对"))
        assertTrue((planPhone("1234") as PhoneParse.Bad).hint.contains("只有 4 位"))
        assertTrue((planPhone("1".repeat(16)) as PhoneParse.Bad).hint.contains("超过国际号码上限"))
        assertTrue(planEmail("zs@example", null, "hi") is EmailPlan.Bad)
    }

    @Test
    fun eventEditKeepsTheLengthAndWarnsOnSeries() {
        val zone = ZoneId.of("Asia/Shanghai")
        val begin = now.plusDays(1).atZone(zone).toInstant().toEpochMilli()
        val ev = EventSnapshot(7, "评审", "Personal", "", "", begin, begin + 90 * 60_000L + 30_000, false, true, "")
        val ok = planEventEdit(ev, zone, now, null, "+3h", null, null, null) as EditParse.Ok
        val start = ok.edit.columns[EventCols.START] as Long
        assertEquals(now.plusHours(3).atZone(zone).toInstant().toEpochMilli(), start)
        // 90 min 30 s rounds up to 91 minutes.
        assertEquals(start + 91 * 60_000L, ok.edit.columns[EventCols.END])
        assertEquals(zone.id, ok.edit.columns[EventCols.TIMEZONE])
        assertEquals(SERIES_EDIT_NOTE, ok.seriesNote)
        assertTrue(planEventEdit(ev, zone, now, " 评审 ", null, null, null, null) is EditParse.Bad)
        val allDay = ev.copy(allDay = true)
        assertTrue((planEventEdit(allDay, zone, now, null, null, 30, null, null) as EditParse.Bad).hint.contains("全天事件"))
        assertTrue(planEventDelete(ev, zone, "SERIES ") is DeleteParse.Ok)
        assertTrue(planEventDelete(ev, zone, null) is DeleteParse.Bad)
    }
}
