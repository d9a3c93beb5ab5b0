/*
 * Turns a tool call into a system calendar event. askDetail builds a short summary of title, time
 * and duration. run checks the title and time and requires a future start. It then gets write
 * access through the broker, picks a writable calendar and inserts the event through the content
 * resolver. Every failure returns ToolResult.Failed with a hint instead of throwing. Times are
 * resolved in the system default zone both when parsing and when storing.
 */
package dev.beldevio.mobile.data.agent

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import dev.beldevio.mobile.agent.CalendarRow
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.WhenParse
import dev.beldevio.mobile.agent.calendarDurationMin
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.parseWhen
import dev.beldevio.mobile.agent.pickWritableCalendar
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

/**
 * calendar_add — write an event into the system calendar (CalendarProvider).
 *
 * Unlike reminders_add, a calendar event carries a start and an end.
 */
class CalendarAdd(
    private val context: Context,
    private val broker: PermissionBroker,
) : LocalTool {
    override val name = "calendar_add"
    override val title = "写进日历"
    override val description =
        "在系统日历里新建一条事件（会同步到用户登录的日历账号）。time 支持 20:00 / 2026-11-25 09:30 / +30m / +2h；" +
            "durationMinutes 可省略，默认 60。用户说「明天 10 点开产品会」「安排一次 1 小时的评审」这种**有起止的一段时间**时用；" +
            "只是「到点提醒我一下」那种一刻钟的小事用 reminders_add 更合适。" +
            "会先问用户点不点头，第一次还会请他授权日历写入。"
    override val policy = ToolPolicy.CONFIRM

    override fun params() = props(
        "time" to stringProp("什么时候开始：20:00、2026-11-25 09:30、+30m、+2h"),
        "title" to stringProp("事件标题，几个字说清"),
        "durationMinutes" to intProp("持续多少分钟，可省略（默认 60）"),
        "note" to stringProp("补充说明，可省略"),
        "location" to stringProp("地点，可省略"),
    )

    /**
     * Never fails: a missing title or time falls back to placeholder text. The duration goes
     * through the same calendarDurationMin conversion as run, so the summary shows the minutes
     * that would be written.
     */
    override fun askDetail(args: JsonObject): String {
        val title = args.str("title") ?: "没说要写什么"
        val rawTime = args.str("time")
        // Parsed wording when the time is understood, otherwise the raw text.
        val whenSaid = rawTime?.let {
            (parseWhen(it, LocalDateTime.now(ZoneId.systemDefault())) as? WhenParse.At)?.said
        } ?: rawTime ?: "没给时间"
        val min = calendarDurationMin(args.int("durationMinutes"))
        return "「$title」，$whenSaid，$min 分钟"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val title = args.str("title")
            ?: return ToolResult.Failed("没写 title。日历上一句「会议」和「产品会 2 号会议室」差得远，请补一句再写。")
        // A Bad parse carries its own hint, which becomes the failure message as it stands.
        val at = when (val r = parseWhen(args.str("time"), LocalDateTime.now(ZoneId.systemDefault()))) {
            is WhenParse.Bad -> return ToolResult.Failed(r.hint)
            is WhenParse.At -> r
        }
        // The parsed local date-time is placed in the system zone and turned into epoch
        // milliseconds, the unit DTSTART stores.
        val start = at.at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // A start equal to the current millisecond also counts as past. The check runs before the
        // permission request, so the user is never asked to grant access for a write that would be
        // refused.
        if (start <= System.currentTimeMillis()) {
            return ToolResult.Failed("${at.said} 已经过了，写进日历也不会提醒什么。给一个以后的时间。")
        }

        // Ask for calendar write access; a non-null result ends the call.
        val ask = "要往日历里写「$title」（${at.said}）"
        ensureCalendarWrite(context, broker, ask)?.let { return it }

        // An exception from the query is reported with its class name. A null result instead means
        // no writable calendar exists.
        val calendar = runCatching { queryWritableCalendar() }
            .getOrElse { return ToolResult.Failed("读日历账号时出错：${it.javaClass.simpleName}。") }
            ?: return ToolResult.Failed(
                "这台机器上还没登录任何可写日历账号。让用户先在系统日历 App 里加一个（Google / Exchange 都行），这条才能写。",
            )

        val durationMin = calendarDurationMin(args.int("durationMinutes"))
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar.id)
            put(CalendarContract.Events.TITLE, title)
            // An omitted note or location is stored as an empty string rather than left unset.
            put(CalendarContract.Events.DESCRIPTION, args.str("note") ?: "")
            put(CalendarContract.Events.EVENT_LOCATION, args.str("location") ?: "")
            put(CalendarContract.Events.DTSTART, start)
            // The multiplier is a Long, so the product cannot overflow Int; for example, 90
            // minutes gives an end of start + 5,400,000 ms.
            put(CalendarContract.Events.DTEND, start + durationMin * 60_000L)
            // CalendarContract requires a time zone on events that are not all-day; the device
            // zone matches how start was computed.
            put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().id)
        }
        val uri = runCatching {
            context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        }.getOrElse { return ToolResult.Failed("写日历时出错：${it.javaClass.simpleName}。") }
            ?: return ToolResult.Failed("系统日历拒了这条写入（可能被厂商的日历管控拦下）。可以先用 reminders_add 顶一次。")

        // The new event's id is the numeric last segment of the returned URI.
        val id = ContentUris.parseId(uri)
        return ToolResult.Done(
            "已写入日历：「$title」，${at.said}，$durationMin 分钟。在系统日历（账号：${calendar.name}）里能看到，事件号 $id。",
        )
    }

    /** Picks a writable calendar among the visible ones via [pickWritableCalendar]; null when there is none. */
    private fun queryWritableCalendar(): CalendarRow? {
        val resolver = context.contentResolver
        return pickWritableCalendar(visibleCalendars(resolver))
    }
}
