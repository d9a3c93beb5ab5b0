/*
 * Cancels one pending reminder through a tool call that needs the user's confirmation first. run
 * insists on both an id and an expectTitle, reads the reminder book once, and refuses outright
 * when that book is unreadable. Otherwise it hands the rows, id, title, current time and system
 * zone to planReminderCancel: a Bad verdict becomes a failure carrying its hint, and an Ok verdict
 * supplies the row given to Reminders.cancel. askDetail builds the confirmation prompt from the
 * same arguments.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.CancelParse
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.planReminderCancel
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.notify.Reminders
import kotlinx.serialization.json.JsonObject
import java.time.ZoneId

/**
 * reminders_cancel —— 取消本机助手自己定的一条提醒。
 *
 *  - [ToolPolicy.CONFIRM]：动手前先问用户点不点头。
 *  - 凭 reminders_list 给的号取消，并带上 `expectTitle` 交给 [planReminderCancel] 和那一行校对。
 *  - 账本读不出来时不动手；账上划不掉时如实报失败。
 */
class RemindersCancel(private val context: Context) : LocalTool {
    override val name = "reminders_cancel"
    override val title = "取消一条提醒"
    override val policy = ToolPolicy.CONFIRM
    override val description =
        "取消一条还没响的提醒。必须先用 reminders_list 查一遍，拿行末「号 1000234」里那个号点名，" +
            "并把它那行的事照抄进 expectTitle 当校对——只凭记忆报号会取消错那一条。" +
            "只能取消本机助手自己定出去的提醒，系统时钟里的闹钟不在这本账上。会先问用户点不点头。"

    override fun params(): JsonObject = props(
        "id" to intProp("哪一条：reminders_list 行末「号 1000234」里那个号"),
        "expectTitle" to stringProp("这一条写的事（照 reminders_list 那一行抄，用来防取消错）"),
    )

    override fun askDetail(args: JsonObject): String {
        // A missing id only changes the prompt text here; rejecting it is left to run.
        val id = args.int("id")?.let { "号 $it" } ?: "没给号"
        // With no title the quoted part is empty, so id 7 alone gives "取消 这一条（号 7）".
        val expect = args.str("expectTitle")?.let { "「$it」" }.orEmpty()
        return "取消$expect 这一条（$id）"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val id = args.int("id") ?: return ToolResult.Failed(
            "没给 id。先用 reminders_list 查一遍，把要取消那一行行末的号报上来。",
        )
        // expectTitle 漏了不放行
        val expect = args.str("expectTitle") ?: return ToolResult.Failed(
            "没带 expectTitle。号是上一轮抄的，中间这条可能已经换了事情；把 reminders_list 那一行的标题一起报上来才拦得住取消错。",
        )
        // This single read supplies the rows that planReminderCancel checks, so the cancel acts on
        // what was just loaded.
        val loaded = Reminders.read(context)
        if (loaded.unreadable) return ToolResult.Failed(
            "提醒账本这次整个读不出来（那个文件坏了），所以现在既看不到也定位不了任何一条，不能动手取消。" +
                "照实告诉用户这一条停不下来，让他先在系统通知设置里处理；不要换个号再试。",
        )
        // The row from the Ok verdict, not the raw id, is what Reminders.cancel receives. A false
        // return is reported as a failure with no retry.
        return when (val verdict = planReminderCancel(loaded.rows, id, expect, System.currentTimeMillis(), ZoneId.systemDefault())) {
            is CancelParse.Bad -> ToolResult.Failed(verdict.hint)
            is CancelParse.Ok ->
                if (Reminders.cancel(context, verdict.row)) ToolResult.Done("已取消：${verdict.said} 正点和提前那一下都撤了，账上也划掉了。")
                else ToolResult.Failed(
                    "没取消成：账上那一条划不掉（写文件没成），我已经把闹钟重新定回去了——这一条到点还会响。" +
                        "照实告诉用户没停掉，别让他照着一条已经过去的安排走。",
                )
        }
    }
}
