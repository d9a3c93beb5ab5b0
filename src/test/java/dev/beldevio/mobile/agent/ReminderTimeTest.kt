package dev.beldevio.mobile.agent

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReminderTimeTest {
    private val now = LocalDateTime.parse("2026-12-31T21:00")

    private fun at(raw: String?) = parseWhen(raw, now) as WhenParse.At

    @Test
    fun relativeOffsetsCountFromNow() {
        assertEquals(WhenParse.At(LocalDateTime.parse("2026-12-31T21:30"), "30 分钟后（12-31 21:30）"), at("+30m"))
        assertEquals(LocalDateTime.parse("2026-12-31T23:00"), at(" +2H ").at)
        assertEquals(LocalDateTime.parse("2027-01-03T21:00"), at("+3d").at)
        assertTrue(parseWhen("+99999999999m", now) is WhenParse.Bad)
        assertTrue(parseWhen("+30s", now) is WhenParse.Bad)
    }

    @Test
    fun bareClockIsTodayUntilItHasPassed() {
        assertEquals(WhenParse.At(LocalDateTime.parse("2026-12-31T21:01"), "今天 21:01"), at("21:01"))
        assertEquals(WhenParse.At(LocalDateTime.parse("2027-01-01T21:00"), "1 日 21:00"), at("21:00"))
        assertEquals(LocalDateTime.parse("2027-01-01T08:05"), at("8：05").at)
        listOf("24:00", "20:60", "2000").forEach { assertTrue(it, parseWhen(it, now) is WhenParse.Bad) }
        assertTrue(parseWhen(null, now) is WhenParse.Bad)
    }

    @Test
    fun datesAndDateTimesMustLieAhead() {
        assertEquals(WhenParse.At(LocalDateTime.parse("2027-01-01T09:00"), "明天 01-01 09:00"), at("2027-01-01"))
        assertEquals("后天 01-02 09:30", at("2027/01/02 09:30").said)
        assertEquals("2027-01-05 01-05 10:00", at("2027-01-05T10:00").said)
        assertTrue(parseWhen("2026-12-31", now) is WhenParse.Bad)
        assertTrue(parseWhen("2026-12-31 21:00", now) is WhenParse.Bad)
    }

    @Test
    fun advanceIsKeptOnlyWhenInRangeAndStillAhead() {
        val due = 100 * 60_000L
        assertEquals(AdvanceFit(null, null), fitAdvance(null, due, 0L))
        assertEquals(15, fitAdvance(15, due, 0L).minutes)
        assertEquals(1440, fitAdvance(1440, 1441 * 60_000L, 0L).minutes)
        listOf(0, 1441).forEach { assertNull(fitAdvance(it, due, 0L).minutes) }
        val late = fitAdvance(10, due, due - 10 * 60_000L)
        assertNull(late.minutes)
        assertTrue(late.note!!.contains("不到 10 分钟"))
    }

    @Test
    fun cancelIsRefusedOnlyOnceTheDueTimeHasPassed() {
        val row = ReminderRow(7, "取快递", atMillis = 100 * 60_000L, advanceMinutes = 10, createdAtMillis = 0L)
        val zone = ZoneId.of("Asia/Shanghai")
        // The advance notice has fired, but the on-time alarm is still ahead and can be stopped.
        val open = planReminderCancel(listOf(row), 7, "取快递", 95 * 60_000L, zone)
        assertTrue(open is CancelParse.Ok && open.hasAdvance)
        assertTrue(planReminderCancel(listOf(row), 7, "取快递", 100 * 60_000L, zone) is CancelParse.Bad)
    }
}
