package dev.beldevio.mobile.agent

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleLogicTest {
    private fun rule(
        id: Int = 1, trigger: TriggerKind = TriggerKind.NOTE, app: String? = null, keyword: String? = null,
        side: ChargeSide? = null, minute: Int? = null, action: ActionKind = ActionKind.NOTIFY,
        enabled: Boolean = true, lastFired: Long = 0L,
    ) = Rule(id, "r$id", enabled, trigger, side, app, keyword, minute, action, "看一眼", 0L, lastFired, 0)

    private fun note(pkg: String = "com.tencent.mm", app: String = "微信", title: String = "", text: String = "", ongoing: Boolean = false) =
        AutoEvent.NotePosted(pkg, app, title, text, ongoing)

    @Test
    fun notificationRuleMatchesAppAndKeyword() {
        val r = rule(app = "微信", keyword = "快递")
        assertTrue(triggerMatches(r, note(text = "你的快递到了")))
        assertTrue(triggerMatches(rule(app = "COM.TENCENT.MM", keyword = " 快递 "), note(title = "快递")))
        assertTrue(triggerMatches(rule(keyword = "code"), note(pkg = "x", app = "y", text = "Your CODE is 1234")))
        assertFalse(triggerMatches(r, note(text = "你的快递到了", ongoing = true)))
        assertFalse(triggerMatches(r, note(app = "短信", pkg = "sms", text = "快递")))
        assertFalse(triggerMatches(r, note(text = "外卖到了")))
        assertFalse(triggerMatches(r, note()))
        assertFalse(triggerMatches(r.copy(enabled = false), note(text = "快递")))
        assertFalse(triggerMatches(r, AutoEvent.ChargeChanged(ChargeSide.PLUG)))
    }

    @Test
    fun chargeAndClockRulesMatchOnlyTheirSideAndTheirOwnAlarm() {
        assertTrue(triggerMatches(rule(trigger = TriggerKind.CHARGE, side = ChargeSide.UNPLUG), AutoEvent.ChargeChanged(ChargeSide.UNPLUG)))
        assertFalse(triggerMatches(rule(trigger = TriggerKind.CHARGE, side = ChargeSide.UNPLUG), AutoEvent.ChargeChanged(ChargeSide.PLUG)))
        assertTrue(triggerMatches(rule(id = 7, trigger = TriggerKind.TIME, minute = 450), AutoEvent.ClockHit(7)))
        assertFalse(triggerMatches(rule(id = 7, trigger = TriggerKind.TIME, minute = 450), AutoEvent.ClockHit(8)))
        assertFalse(triggerMatches(rule(id = 7, trigger = TriggerKind.TIME), AutoEvent.ClockHit(7)))
    }

    @Test
    fun cooldownHoldsBackRecentRulesAndPickSortsById() {
        val now = 10_000_000L
        val notify = rule(id = 5, lastFired = now - 5 * 60_000L + 1)
        assertEquals(1L, cooldownLeftMillis(notify, now))
        assertEquals(0L, cooldownLeftMillis(notify.copy(lastFiredAtMillis = now - 5 * 60_000L), now))
        assertEquals(60_000L, cooldownLeftMillis(rule(action = ActionKind.ASK, lastFired = now - 29 * 60_000L), now))
        val picked = pickFired(listOf(rule(id = 9), notify, rule(id = 2), rule(id = 3, app = "短信")), note(text = "x"), now)
        assertEquals(listOf(2, 9), picked.map { it.id })
        assertEquals(now, markFired(notify, now).lastFiredAtMillis)
    }

    @Test
    fun nextDailyTimeIsTodayUntilItPassesAndFollowsTheZone() {
        val zone = ZoneId.of("Europe/Berlin")
        fun at(s: String) = LocalDateTime.parse(s).atZone(zone).toInstant().toEpochMilli()
        assertEquals(at("2026-05-10T07:30"), nextDailyMillis(450, at("2026-05-10T07:29"), zone))
        assertEquals(at("2026-05-11T07:30"), nextDailyMillis(450, at("2026-05-10T07:30"), zone))
        assertEquals(at("2027-01-01T00:00"), nextDailyMillis(0, at("2026-12-31T23:59"), zone))
        // 02:30 does not exist on the spring-forward day: it lands at 03:30 summer time
        assertEquals(at("2026-03-29T03:30"), nextDailyMillis(150, at("2026-03-29T01:00"), zone))
    }

    @Test
    fun clockTextParsesStrictly() {
        assertEquals(450, parseClock(" 07:30 "))
        assertEquals(420, parseClock("7"))
        assertEquals(1439, parseClock("23：59"))
        listOf(null, "", "24:00", "7:60", "-1", "a:b", "1:2:3", "7:").forEach { assertNull(it, parseClock(it)) }
    }

    @Test
    fun draftKeepsOnlyTheTriggersFieldsAndNamesWhatIsMissing() {
        val ok = draftRule(RuleForm(" 快递 ", TriggerKind.NOTE, "微信", "快递", ChargeSide.PLUG, "07:30", ActionKind.NOTIFY, "取  快递\n")) as RuleDraft.Ok
        assertEquals(listOf("快递", "微信", "快递", null, null, "取  快递"),
            with(ok.rule) { listOf(name, appPackage, keyword, chargeSide, minuteOfDay, actionText) })
        val time = draftRule(RuleForm("", TriggerKind.TIME, "微信", "", null, "7:05", ActionKind.ASK, "")) as RuleDraft.Ok
        assertEquals(425, time.rule.minuteOfDay)
        assertNull(time.rule.appPackage)
        assertTrue(draftRule(RuleForm("", TriggerKind.TIME, "", "", null, "25:00", ActionKind.ASK, "")) is RuleDraft.Bad)
        assertTrue(draftRule(RuleForm("", TriggerKind.CHARGE, "", "", null, "", ActionKind.ASK, "")) is RuleDraft.Bad)
        assertTrue(draftRule(RuleForm("", TriggerKind.NOTE, "", "", null, "", ActionKind.NOTIFY, "  ")) is RuleDraft.Bad)
        assertTrue(draftRule(RuleForm("x".repeat(41), TriggerKind.NOTE, "", "", null, "", ActionKind.ASK, "")) is RuleDraft.Bad)
    }
}
