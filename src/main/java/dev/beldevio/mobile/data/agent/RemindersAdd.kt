/*
 * Provides a confirm-first tool that schedules a local reminder notification. askDetail renders
 * the prompt the user sees before agreeing. run then parses the time against the local clock,
 * rejects past times and fits the advance warning. It picks an id from the existing reminder book
 * and hands the row to Reminders.add, returning each failure to the agent as Failed text.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ReminderRow
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.WhenParse
import dev.beldevio.mobile.agent.bookCaveat
import dev.beldevio.mobile.agent.fitAdvance
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.nextReminderId
import dev.beldevio.mobile.agent.parseWhen
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.notify.Notifier
import dev.beldevio.mobile.feature.notify.Reminders
import kotlinx.serialization.json.JsonObject
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * 定一条本机提醒，到点发一条通知；定之前先问用户点不点头。
 */
class RemindersAdd(private val context: Context) : LocalTool {

    override val name = "reminders_add"
    override val title = "定一条提醒"
    override val policy = ToolPolicy.CONFIRM
    override val description = "定一条本机提醒，到点发一条通知。" +
        "time 支持 20:00 / 2026-11-25 09:30 / +30m / +2h；title 要一眼看出是什么事（" +
        "写「取快递」，别写「提醒一下」）。定成功会回一个号，之后取消就报这个号" +
        "（也可以先 reminders_list 查一遍）。中途重启不会丢：开机后自动按账补定。" +
        "会先问用户点不点头。"

    override fun params() = props(
        "time" to stringProp("什么时候：20:00、2026-11-25 09:30、+30m、+2h"),
        "title" to stringProp("提醒什么事，几个字说清"),
        "advanceMinutes" to intProp("提前几分钟再提一次，可省略"),
    )

    override fun askDetail(args: JsonObject): String {
        val what = args.str("title") ?: "没说要提醒什么"
        val whenSaid = args.str("time")
            ?.let { (parseWhen(it, java.time.LocalDateTime.now(ZoneId.systemDefault())) as? WhenParse.At)?.said ?: it }
            ?: "没给时间"
        // Advance values outside 1 to 1440 minutes, such as 0 or 2000, are left out of the prompt.
        val advance = args.int("advanceMinutes")?.takeIf { it in 1..1440 }
            ?.let { "，提前 $it 分钟再提一次" }
        return "「$what」，$whenSaid${advance.orEmpty()}"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val title = args.str("title")
            ?: return ToolResult.Failed("没写 title。提醒什么要用几个字说清，「提醒一下」到点等于没说。")
        val now = LocalDateTime.now(ZoneId.systemDefault())
        // A missing time string is passed to parseWhen as null. The when has only Bad and At
        // branches, so every path past it has a parsed moment.
        val at = when (val w = parseWhen(args.str("time"), now)) {
            is WhenParse.Bad -> return ToolResult.Failed(w.hint)
            is WhenParse.At -> w
        }
        // The parsed local date-time is placed in the device zone so it can be compared with
        // wall-clock millis.
        val atMillis = at.at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val nowMillis = System.currentTimeMillis()
        // 已经过去的时刻定下去不会响，打回去让改时间。
        if (atMillis <= nowMillis) {
            return ToolResult.Failed(
                "${at.said} 这个时间已经过了，定下去也不会响。给一个以后的时间。",
            )
        }
        // fitAdvance gets the raw advance plus both instants. It returns the minutes actually kept
        // and an optional note that starts the caveat text.
        val fit = fitAdvance(args.int("advanceMinutes"), atMillis, nowMillis)
        // 下一个号按账上现有的号来取。
        val book = Reminders.read(context)
        // The same book is reused below for its skipped and unreadable counts.
        val id = nextReminderId(book.rows.map { it.id }, nowMillis)
            ?: return ToolResult.Failed("提醒的号位已经用完（这一本上挂了两千条以上），再加加不进去了。照实告诉用户这条定不上。")
        val row = ReminderRow(id, title, atMillis, fit.minutes, nowMillis)
        // A null result means the reminder was not set, so the reply must not claim success.
        Reminders.add(context, row)
            ?: return ToolResult.Failed(
                "这一条没定成：闹钟落不下去，或者账写不进去（两头其中一方拒了，另一方已经回滚）。" +
                    "照实告诉用户没定上，别说成已定。",
            )

        val caveat = fit.note.orEmpty() +
            "省电模式下系统可能延后一两分钟才响。" +
            "手机中途重启也不会丢：开机后按账自动补定，真赶不上的那几条会发一条通知说明它错过了。" +
            bookCaveat(book.skipped, book.unreadable) +
            (if (!Notifier.permissionGiven(context)) {
                " 另外：通知权限现在没开，到点了你看不见这一条，得先去系统设置里给「通知」打开。"
            } else {
                ""
            })
        // For example, 10 kept advance minutes add "and once 10 minutes early" after the time and
        // title. With no kept minutes, that part is empty.
        val when_ = "在${at.said}提醒「$title」${fit.minutes?.let { "，并提前 $it 分钟提一次" }.orEmpty()}"
        return ToolResult.Done(
            "已定$when_。号 $id——要取消就报这个号。$caveat",
        )
    }
}
