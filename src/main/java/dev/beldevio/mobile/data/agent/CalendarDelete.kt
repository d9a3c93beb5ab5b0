/*
 * Deletes one existing system calendar event as an agent tool, guarded so the wrong row is never
 * removed by a stale id. The run path checks calendar write access, reads the current row by id,
 * and compares its title with the caller's expectTitle. It then lets planEventDelete judge the row
 * against the optional scope before any delete is issued through the content resolver. Every
 * failure returns a ToolResult instead of throwing, and nothing is deleted until both the title
 * check and the plan pass.
 */
package dev.beldevio.mobile.data.agent

import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import dev.beldevio.mobile.agent.DeleteParse
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.deleteCoversSeries
import dev.beldevio.mobile.agent.eventTitleMatches
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.planEventDelete
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

/**
 * 「删掉日历里的那一条日程」。和改一个样，先取号再动：event id 是 read 给的，
 * title 当校对。
 */
class CalendarDelete(
    private val context: Context,
    private val broker: PermissionBroker,
) : LocalTool {

    override val name = "calendar_delete"
    override val title = "删一条日程"
    override val description =
        "删掉系统日历里已有的一条事件。跟 calendar_update 一样：先 calendar_read 拿号，" +
            "再把同一行的标题填进 expectTitle 当校对。重复事件（每周那种）只能整条系列一起删：" +
            "不带 scope=\"series\" 的那一次会被拦住，这是给你的提醒——先把「以后每一次都没了」" +
            "这句讲给用户，他点头了再来一次。只取消其中一次做不到，要用户在系统日历里删。"
    override val policy = ToolPolicy.CONFIRM

    override fun params(): JsonObject = props(
        "eventId" to intProp("哪一条：calendar_read 行末「号 1234」里那个号"),
        "expectTitle" to stringProp("这一条现在的标题（照 calendar_read 那一行抄，用来防删错）"),
        "scope" to stringProp(
            "只有一条要填：这一条是重复事件、且用户已经明确同意整条系列都删时填 series",
        ),
    )

    /**
     * Builds the summary from the same args as run, but never fails: a missing id, title or scope
     * each degrade to a placeholder or an empty piece.
     */
    override fun askDetail(args: JsonObject): String {
        val id = args.int("eventId")?.let { "号 $it" } ?: "没给号"
        val title = args.str("expectTitle")?.let { "「$it」" }.orEmpty()
        val seriesWarning = if (deleteCoversSeries(args.str("scope"))) "，整条重复系列（以后每一次都没了）" else ""
        return "删掉 $id$title$seriesWarning"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        // The id is read as an int and widened to Long because ContentUris.withAppendedId takes a
        // long row id.
        val eventId = args.int("eventId")?.toLong()
            ?: return ToolResult.Failed("没给 eventId。先 calendar_read 查那一段，把行末那个「号 1234」报上来。")
        val expectTitle = args.str("expectTitle")
            ?: return ToolResult.Failed("没带 expectTitle。删是不可逆的，拿不准就不要删；把 calendar_read 那一行的标题一起报上来。")

        // A non-null result from ensureCalendarWrite ends the call; null means permission is in
        // place and the run continues.
        ensureCalendarWrite(
            context, broker,
            "要删你日历上「$expectTitle」那一条（号 $eventId）",
        )?.let { return it }

        val zone = ZoneId.systemDefault()
        // The lambda returns non-locally from run, so any read error exits here with Rejected for
        // SecurityException or Failed otherwise. After getOrThrow, only a null row (not found) can
        // remain.
        val current = readEvent(context, eventId).recoverCatching { err ->
            return if (err is SecurityException) ToolResult.Rejected(
                "系统还是不让读日历（授权没落下来）。按查不到说，别说成已经删掉了。",
            ) else ToolResult.Failed(
                "读那一条事件时出错：${err.javaClass.simpleName}。",
            )
        }.getOrThrow() ?: return ToolResult.Failed(
            "日历里读不出号 $eventId 这一条（可能已经被删掉了）。重新 calendar_read 查一遍再说。",
        )

        // 标题对不上就不删，防删错
        if (!eventTitleMatches(current.title, expectTitle)) {
            return ToolResult.Failed(
                "号 $eventId 现在这一条是「${current.title.ifBlank { "没写标题" }}」，" +
                    "不是你说的「$expectTitle」。没有删任何东西。" +
                    "重新 calendar_read 查一遍，拿新号再来。",
            )
        }

        // Bad returns its hint unchanged before any delete is attempted; Ok supplies the sentence
        // reused in the success message.
        val plan = when (val parse = planEventDelete(current, zone, args.str("scope"))) {
            is DeleteParse.Bad -> return ToolResult.Failed(parse.hint)
            is DeleteParse.Ok -> parse
        }

        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        // Resolver exceptions are turned into a Failed result naming only the exception class.
        val deleted = runCatching {
            context.contentResolver.delete(uri, null, null)
        }.getOrElse { err ->
            return ToolResult.Failed("删日历时出错：${err.javaClass.simpleName}。")
        }
        // Zero affected rows is treated as failure even though no exception was raised.
        if (deleted == 0) return ToolResult.Failed(
            "系统日历一行都没删（号 $eventId 这条可能已经不在了，" +
                "或者那一本日历只读）。跟用户说没删掉，并建议他自己去系统日历里长按那一条删。",
        )
        // A blank calendar name is replaced so the message never shows empty brackets.
        return ToolResult.Done(
            "${plan.said}。已经不在日历上了（${current.calendarName.ifBlank { "未命名日历" }}）。",
        )
    }
}
