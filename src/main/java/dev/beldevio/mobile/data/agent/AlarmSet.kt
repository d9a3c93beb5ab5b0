/*
 * Exposes an alarm tool that turns a requested time into an hour and minute and sends a system
 * set-alarm intent to the clock app. askDetail and run each parse the time with planAlarm against
 * the current local time. run sends only the hour, the minute and an optional label, then attaches
 * a caveat about which day the alarm will ring.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import dev.beldevio.mobile.agent.AlarmPlan
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.planAlarm
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.str
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

class AlarmSet(private val context: Context) : LocalTool {
    override val name = "alarm_set"
    override val title = "定一个闹钟"
    override val policy = ToolPolicy.CONFIRM
    override val description =
        "把闹钟交给系统时钟去定，会真响的那种（起床、赶车）。time 支持 7:00、+2h、2026-11-25 07:00；label 是给这条闹钟起的名字，可省。" +
            "系统闹钟只有时、分两列，没有日期那一列：所以「明天 7 点」只能算成一个时分递过去，那个点今天要是还没过会被排成今天，这一句必须带给用户核。" +
            "两天以后的（「周五早上」）定不了，用 reminders_add 或写进日历。会先问用户点不点头。"

    override fun params() = props(
        "time" to stringProp("几点响：7:00、+2h、2026-11-25 07:00（说「明天」也算成一个时分递过去）"),
        "label" to stringProp("这条闹钟叫什么，可省略"),
    )

    override fun askDetail(args: JsonObject): String {
        val raw = args.str("time") ?: return "没说要几点响"
        val plan = planAlarm(raw, LocalDateTime.now(ZoneId.systemDefault()))
        // If the time cannot be planned, the confirmation text repeats the raw time string instead
        // of failing; run later returns the plan's hint as a failure.
        val said = (plan as? AlarmPlan.Ok)?.said ?: raw
        val label = args.str("label")?.let { "，名字叫「$it」" }.orEmpty()
        return "在系统时钟里定一个闹钟：$said$label"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val label = args.str("label")
        // The clock is read again at run time; only the hour and minute reach the alarm.
        val plan = planAlarm(args.str("time"), LocalDateTime.now(ZoneId.systemDefault()))
        if (plan is AlarmPlan.Bad) return ToolResult.Failed(plan.hint)
        // Narrows the plan to Ok after the Bad check; if AlarmPlan gains another case, this cast
        // throws ClassCastException instead of returning a result.
        plan as AlarmPlan.Ok

        val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
            putExtra(AlarmClock.EXTRA_HOUR, plan.hour)
            putExtra(AlarmClock.EXTRA_MINUTES, plan.minute)
            // The label is optional, so the message extra is left out entirely when none was
            // given.
            if (label != null) putExtra(AlarmClock.EXTRA_MESSAGE, label)
        }
        // The caveat depends on wantsTomorrow. A request for tomorrow warns that the alarm may
        // ring today. Otherwise the user is asked to check the alarm's date on screen.
        return handedOff(
            context,
            intent,
            who = "系统时钟",
            what = "闹钟 ${plan.clock}",
            caveat = if (plan.wantsTomorrow) "他要的是明天那一响，可递过去的只有几点几分：那个点今天要是还没过，时钟会把它排成今天。" else "屏幕上应该能看见那一条闹钟，让他看一眼日期对不对。",
        )
    }
}
