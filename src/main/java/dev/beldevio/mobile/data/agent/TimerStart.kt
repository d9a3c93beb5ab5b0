/*
 * A tool, gated by user confirmation, that starts a countdown in the system clock app. askDetail
 * and run each call planTimer on the same minutes and seconds arguments, so the question shown to
 * the user and the timer actually set come from one plan. A Bad plan becomes a Failed result
 * carrying its hint. An Ok plan goes to handedOff as a SET_TIMER intent whose length extra is the
 * plan's whole minutes, given in seconds as the extra expects.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.content.Intent

import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.TimerPlan
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.planTimer
import dev.beldevio.mobile.agent.props

import kotlinx.serialization.json.JsonObject

// 时长的判定在 planTimer 里。这里只做翻译和交接给系统时钟。
internal class TimerStart(private val context: Context) : LocalTool {
    override val name = "timer_start"
    override val title = "起一个倒计时"
    override val description =
        "把倒计时交给系统时钟（会一路响到用户去关，不是到点发一条通知）。" +
            "minutes / seconds 至少给一个正数，1 分 30 秒就两个都给。" +
            "超过一天定不了；「X 小时后叫我」那种该用 reminders_add。会先问用户点不点头。"
    override val policy = ToolPolicy.CONFIRM
    override fun params() = props(
        "minutes" to intProp("几分钟：10 分钟就给 10"),
        "seconds" to intProp(
            "零头几秒：时钟只吃整分钟，带了零头会被往上凑一分钟并说给用户",
        ),
    )

    /**
     * When the plan is not Ok there is no said text, so the raw arguments are shown instead and
     * missing ones print as 0; e.g. seconds alone of 20 reads 0 分 20 秒.
     */
    override fun askDetail(args: JsonObject): String {
        val plan = planTimer(args.int("minutes"), args.int("seconds"))
        val said = (plan as? TimerPlan.Ok)?.said
            ?: "${args.int("minutes") ?: 0} 分 ${args.int("seconds") ?: 0} 秒"
        return "在系统时钟里起一个倒计时：$said"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val plan = planTimer(args.int("minutes"), args.int("seconds"))
        // run plans again from the arguments itself; nothing carries over from askDetail.
        return when (plan) {
            is TimerPlan.Bad -> ToolResult.Failed(plan.hint)
            is TimerPlan.Ok -> handedOff(
                context,
                Intent("android.intent.action.SET_TIMER")
                    .putExtra("android.intent.extra.alarm.LENGTH", plan.wholeMinutes * 60),
                "系统时钟",
                "倒计时 ${plan.said}",
                "倒计时一旦开始就会响到用户去关它，" +
                    "别把它当成一条安静到点的提醒。",
            )
        }
    }
}
