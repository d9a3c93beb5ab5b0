/*
 * Lists the assistant's pending reminders read-only, so it runs without asking the user. run reads
 * the book once, formats its rows against the current time and system zone with reminderLines, and
 * appends bookCaveat for skipped entries and an unreadable book. Even an unreadable book still
 * yields Done, with the caveat explaining it.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.bookCaveat
import dev.beldevio.mobile.agent.reminderLines
import dev.beldevio.mobile.feature.notify.Reminders
import kotlinx.serialization.json.JsonObject
import java.time.ZoneId

/**
 * reminders_list —— 只读列出本机助手定过、还没响的提醒，每条带一个号。
 * 回复是账本正文后面接上 [bookCaveat] 的备注（跳过的条目、账本读不出来）。
 */
class RemindersList(private val context: Context) : LocalTool {
    override val name = "reminders_list"
    override val title = "查有哪些提醒"
    override val policy = ToolPolicy.DIRECT
    override val description =
        "列出本机助手定过、还没响的提醒，每条带一个号（要取消就报那个号）。只读，不改任何东西。" +
            "用户说「我都定了什么提醒」「看一下我的提醒列表」，或者要取消某一条之前查号时用。" +
            "**只包含我们自己定出去的那些**：系统时钟里的闹钟、日历上的日程都不在这本账上，看不到也别替它们数。"

    /**
     * No arguments are read, so any args the caller passes are ignored.
     */
    override suspend fun run(args: JsonObject): ToolResult {
        val zone = ZoneId.systemDefault()
        val book = Reminders.read(context)
        return ToolResult.Done(reminderLines(book.rows, System.currentTimeMillis(), zone) + bookCaveat(book.skipped, book.unreadable), false)
    }
}
