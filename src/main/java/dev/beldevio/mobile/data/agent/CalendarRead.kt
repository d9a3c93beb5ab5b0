/*
 * Implements a read-only agent tool that parses a spoken date range, gets calendar read permission
 * through the broker if needed, fetches calendars via visibleCalendars, queries the Instances
 * provider for those calendar ids and hands the rows to formatSchedule. Each failure returns early
 * as a ToolResult rather than throwing. Rejected marks permission refusals and Failed marks parse
 * or provider errors, so the caller can tell "could not look" apart from "nothing scheduled". run
 * and queryInstances each read systemDefault for the zone.
 */
package dev.beldevio.mobile.data.agent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import dev.beldevio.mobile.agent.DateRange
import dev.beldevio.mobile.agent.InstanceRow
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.PermissionAsk
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.RangeParse
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.formatSchedule
import dev.beldevio.mobile.agent.parseRange
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

/**
 * Read OS calendar events over a date range.
 *
 * Today is computed in systemDefault(), and the range is expanded to epoch
 * millis from the first day's 00:00 to the last millisecond of the final day;
 * Instances does its own recurrence expansion inside that window.
 */
class CalendarRead(
    private val context: Context,
    private val broker: PermissionBroker,
) : LocalTool {
    override val name = "calendar_read"
    override val title = "查日程"
    override val description = """读系统日历，看一段时间里都有什么安排（只读，不改任何东西）。range 支持 今天 / 明天 / 本周 / 下周 / 本月 / 未来3天 / 周五 / 2026-11-24~2026-11-26，省略就是今天。用户问「我今天有什么安排」「下周三空不空」「这周有什么会」时用；「到点提醒我」那种是 reminders_add，「安排一个会」那种是 calendar_add。第一次会请用户授权读日历。
每一行末尾方括号里那个「号 1234」是这条事件的编号：要改要删就拿它点名（calendar_update / calendar_delete），并把同一行的标题一起报上去当校对。号只能来自这一次查的结果，隔了几轮、或用户自己在日历里动过，号就可能不作数了。"""

    /** Read-only, so it runs directly. */
    override val policy = ToolPolicy.DIRECT

    override fun params() = props("range" to stringProp(
        "查哪一段：今天、明天、本周、下周、本月、未来3天、周五、2026-11-24~2026-11-26。省略就是今天",
    ))

    override suspend fun run(args: JsonObject): ToolResult {
        val zone = ZoneId.systemDefault()
        val today = LocalDateTime.now(zone).toLocalDate()
        // A missing range argument falls back to "今天", so an empty call queries the current day.
        val said = args.str("range") ?: "今天"
        // A Bad parse ends the run with its hint as a Failed result. A Span yields the DateRange
        // used both in the permission message and in the query.
        val range = when (val parsed = parseRange(said, today)) {
            is RangeParse.Bad -> return ToolResult.Failed(parsed.hint)
            is RangeParse.Span -> parsed.range
        }

        // State why before the permission dialog pops.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // This is reached only when permission is not already granted. The request suspends
            // until the user answers, and the prompt quotes range.said so the user sees which span
            // is wanted.
            val ok = broker.request(
                PermissionAsk(listOf(Manifest.permission.READ_CALENDAR), "要看你「${range.said}」的日历安排（只读，不会改）"),
            )
            // The rejection text tells the caller not to report an empty schedule, since nothing
            // was read.
            if (!ok) {
                return ToolResult.Rejected(
                    "用户没给读日历的权限，这几天查不到。照实说一句查不到，" +
                        "**不要说成「没有安排」**；真要定事可以改用 reminders_add。",
                )
            }
        }

        // Any Throwable while fetching calendars becomes a Failed result that carries only the
        // exception's class name.
        val calendars = try {
            visibleCalendars(context.contentResolver)
        } catch (e: Throwable) {
            return ToolResult.Failed("读日历账号时出错：${e.javaClass.simpleName}。")
        }
        // An empty list is reported as Done and not as an error, explaining that there is nothing
        // to read. It also keeps queryInstances from building an "IN ()" clause with no
        // placeholders.
        if (calendars.isEmpty()) {
            return ToolResult.Done(
                "${range.said}读不到安排：这台手机上还没登录任何能同步的日历账号" +
                    "（Google / Exchange 都算）。要让用户先在系统日历 App 里加一个账号，" +
                    "这里才读得出东西——这不是「没安排」，是没得可查。",
                false,
            )
        }

        val instances = try {
            queryInstances(range, calendars.map { it.id })
        } catch (e: Throwable) {
            // Permission can still be missing at query time even after the check above, so a
            // SecurityException is reported as Rejected rather than as a generic failure.
            if (e is SecurityException) {
                return ToolResult.Rejected("系统还是不让读日历（授权没落下来）。按查不到说，别说成「没有安排」。")
            }
            return ToolResult.Failed("读日历时出错：${e.javaClass.simpleName}。")
        }

        // The calendar count is passed along so the formatter has it alongside the rows.
        return ToolResult.Done(formatSchedule(range, instances, zone, calendars.size), false)
    }

    // ---- Instances query ---------------------------------------------------

    private fun queryInstances(range: DateRange, calendarIds: List<Long>): List<InstanceRow> {
        val zone = ZoneId.systemDefault()
        // For 2026-11-24~2026-11-26, start is the 24th at 00:00 local time. End is the 27th at
        // 00:00 minus 1 ms, which is the 26th at 23:59:59.999.
        val startMs = range.start.atStartOfDay(zone).toInstant().toEpochMilli()
        // End is the last millisecond of the range's final day.
        val endMs = range.end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1

        val cols = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.RRULE,
        )

        // The Instances URI takes the begin and end millis as path segments, and the provider
        // expands recurring events within that window.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .appendPath(startMs.toString())
            .appendPath(endMs.toString())
            .build()

        // Instances overlapping [startMs, endMs] in the given calendars.
        val where = buildString {
            // BEGIN <= end and END >= start selects every instance that overlaps the window,
            // including one that started the day before and ends inside the range.
            append(CalendarContract.Instances.BEGIN).append("<=? AND ")
            append(CalendarContract.Instances.END).append(">=?")
            append(" AND ").append(CalendarContract.Instances.CALENDAR_ID)
            append(" IN (").append(calendarIds.joinToString(",") { "?" }).append(")")
        }
        // The argument order must match the placeholders: endMs for BEGIN<=?, then startMs for
        // END>=?, then one id per "?" in the IN list.
        val args = arrayOf(endMs.toString(), startMs.toString()) + calendarIds.map { it.toString() }

        val out = ArrayList<InstanceRow>()
        // A null cursor skips the block and yields an empty list, and use closes the cursor
        // afterwards.
        context.contentResolver.query(uri, cols, where, args, "${CalendarContract.Instances.BEGIN} ASC")
            ?.use { c ->
                val iTitle = c.getColumnIndex(CalendarContract.Instances.TITLE)
                val iCal = c.getColumnIndex(CalendarContract.Instances.CALENDAR_DISPLAY_NAME)
                val iLoc = c.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)
                val iAll = c.getColumnIndex(CalendarContract.Instances.ALL_DAY)
                val iBegin = c.getColumnIndex(CalendarContract.Instances.BEGIN)
                val iEnd = c.getColumnIndex(CalendarContract.Instances.END)
                val iEvent = c.getColumnIndex(CalendarContract.Instances.EVENT_ID)
                val iRrule = c.getColumnIndex(CalendarContract.Instances.RRULE)
                // Rows without begin or end times are unusable. Because use is inline, this return
                // exits queryInstances with an empty list and still closes the cursor.
                if (iBegin < 0 || iEnd < 0) return emptyList()
                while (c.moveToNext()) {
                    // Missing optional columns and null strings become "", false or 0L. The
                    // recurring flag is true only when RRULE is present and non-blank.
                    out.add(
                        InstanceRow(
                            if (iTitle < 0) "" else c.getString(iTitle) ?: "",
                            if (iCal < 0) "" else c.getString(iCal) ?: "",
                            if (iLoc < 0) "" else c.getString(iLoc) ?: "",
                            iAll >= 0 && c.getInt(iAll) == 1,
                            c.getLong(iBegin),
                            c.getLong(iEnd),
                            if (iEvent < 0) 0L else c.getLong(iEvent),
                            iRrule >= 0 && !(c.getString(iRrule) ?: "").isBlank(),
                        ),
                    )
                }
            }
        return out
    }
}
