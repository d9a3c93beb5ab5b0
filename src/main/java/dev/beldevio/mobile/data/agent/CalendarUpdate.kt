/*
 * Edits one existing event in the Android system calendar through the CalendarContract provider,
 * as a local tool that needs the user's confirmation. `run` checks that both `eventId` and
 * `expectTitle` are present, gets calendar write access through the broker, reads the event, and
 * compares its current title with `expectTitle`. It then lets `planEventEdit` turn the optional
 * fields into column changes and updates the event row by id. Each failure path returns a Failed
 * or Rejected result that tells the model to re-read instead of claiming success. `askDetail`
 * builds the short summary shown when the user is asked.
 */
package dev.beldevio.mobile.data.agent

import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import dev.beldevio.mobile.agent.EditParse
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.WhenParse
import dev.beldevio.mobile.agent.eventTitleMatches
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.parseWhen
import dev.beldevio.mobile.agent.planEventEdit
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

// 日程修改工具：直接改 Android CalendarContract 里已有的事件。
class CalendarUpdate(
    private val context: Context,
    private val broker: PermissionBroker,
) : LocalTool {
    override val name = "calendar_update"
    override val title = "改一条日程"
    override val description =
        "改系统日历里已有的一条事件（标题 / 开始时间 / 时长 / 地点 / 说明）。" +
            "必须先用 calendar_read 查那一段，拿行末「号 1234」里那个号点名，" +
            "并把它现在的标题照抄进 expectTitle 当校对——只凭记忆报号会改错那一条。" +
            "没提到的字段不会被动。重复事件（每周那种）改的是整条系列、以后每次都跟着变，" +
            "要先把这一点讲给用户；time 不能是已经过去的时间。" +
            "会先问用户点不点头，第一次还会请他授权日历读写。"
    override val policy = ToolPolicy.CONFIRM

    override fun params(): JsonObject = props(
        "eventId" to intProp("哪一条：calendar_read 行末「号 1234」里那个号"),
        "expectTitle" to stringProp("这一条现在的标题（照 calendar_read 那一行抄，用来防改错）"),
        "title" to stringProp("改成什么标题；不想改标题就省略"),
        "time" to stringProp("改成什么时候开始：20:00、2026-11-25 09:30、+30m；不想改时间就省略"),
        "durationMinutes" to intProp("改成持续多少分钟；省略就沿用它原来占的时长"),
        "location" to stringProp("改成什么地点；不想改就省略"),
        "note" to stringProp("改成什么说明；不想改就省略"),
    )

    override fun askDetail(args: JsonObject): String {
        val id = args.int("eventId")?.let { "号 $it" } ?: "没给号"
        val expect = args.str("expectTitle")?.let { "「$it」" } ?: ""
        // The time is parsed against the current local time. Only a `WhenParse.At` result gives a
        // readable phrase; otherwise `said` stays null and the raw text is later flagged as not
        // understood.
        val said = args.str("time")?.let { raw ->
            (parseWhen(raw, LocalDateTime.now(ZoneId.systemDefault())) as? WhenParse.At)?.said
        }
        // Only the first matching change is summarised, in this priority order: parsed time (plus
        // duration), unparsed time, duration, title, location, note. For example, args carrying
        // both title and location show only the title change.
        val what = when {
            said != null -> "时间改到 $said${args.int("durationMinutes")?.let { "，$it 分钟" } ?: ""}"
            args.str("time") != null -> "时间改到 ${args.str("time")}（这句我没读懂）"
            args.int("durationMinutes") != null -> "时长改成 ${args.int("durationMinutes")} 分钟"
            args.str("title") != null -> "标题改成「${args.str("title")}」"
            args.str("location") != null -> "地点改成「${args.str("location")}」"
            args.str("note") != null -> "说明改掉"
            else -> "没说改哪样"
        }
        // With eventId 1234 and expectTitle 开会, this gives "号 1234「开会」：" followed by the change.
        // Without expectTitle, nothing is inserted between the id and the colon.
        return "$id$expect：$what"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val id = args.int("eventId")
            ?: return ToolResult.Failed(
                "没给 eventId。先 calendar_read 查那一段，把行末那个「号 1234」报上来；" +
                    "不能拿标题来改，同一天两条同名的一多就不知道改哪条。",
            )
        // The int is widened to Long because `ContentUris.withAppendedId` takes a long id.
        val eventId = id.toLong()
        val expectTitle = args.str("expectTitle")
            ?: return ToolResult.Failed(
                "没带 expectTitle。号是上一轮抄的，中间用户可能自己动过；" +
                    "把 calendar_read 那一行的标题一起报上来才拦得住改错。",
            )
        val ask = "要改你日历上「$expectTitle」那一条（号 $eventId）"
        // A non-null result from the permission check ends the run with that result; null means
        // access is available.
        ensureCalendarWrite(context, broker, ask)?.let { return it }

        val zone = ZoneId.systemDefault()
        // A failed read is split into two cases: a SecurityException becomes Rejected, and any
        // other exception becomes Failed, naming only its class. A successful read that returns
        // null means the id was not found.
        val existing = readEvent(context, eventId).getOrElse { e ->
            return when (e) {
                is SecurityException ->
                    ToolResult.Rejected("系统还是不让读日历（授权没落下来）。按查不到说，别说成已经改好了。")
                else -> ToolResult.Failed("读那一条事件时出错：${e.javaClass.simpleName}。")
            }
        } ?: return ToolResult.Failed(
            "日历里读不出号 $eventId 这一条（可能已经被删掉，或者不在你看得见的那几本里）。" +
                "重新 calendar_read 查一遍再报号，**不要跟用户说已经改好了**。",
        )

        // 号是上一轮读到的，中间用户可能自己改过日程。
        // 拿号读一下当前标题，让模型看清"这回改的到底是不是它以为的那条"。
        if (!eventTitleMatches(existing.title, expectTitle)) {
            // A blank stored title is replaced by a placeholder so the mismatch message never
            // shows empty quotes.
            val current = existing.title.ifBlank { "没写标题" }
            return ToolResult.Failed(
                "号 $eventId 现在这一条是「$current」，不是你说的「$expectTitle」。" +
                    "要么号报错了，要么这一条在这轮之间被人动过。" +
                    "重新 calendar_read 查一遍，照新查到的那行再来。",
            )
        }

        // The plan gets the existing event, the zone and the current time, so relative times and
        // an omitted duration can be resolved from it. A Bad plan returns its hint unchanged.
        val ok = when (
            val plan = planEventEdit(
                existing,
                zone,
                LocalDateTime.now(zone),
                args.str("title"),
                args.str("time"),
                args.int("durationMinutes"),
                args.str("location"),
                args.str("note"),
            )
        ) {
            is EditParse.Bad -> return ToolResult.Failed(plan.hint)
            is EditParse.Ok -> plan
        }
        val edit = ok.edit

        // 号来自上一轮的 read——中间用户可能自己删了这一条。.update 命中 0 行不抛异常，
        // 不兜底就会说"已改好"但库里什么都没动。
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        // `onFailure` and `onSuccess` are inline, so the `return`s inside them leave `run` itself.
        // Done is reached only when the update affected at least one row.
        runCatching {
            context.contentResolver.update(uri, contentValuesOf(edit.columns), null, null)
        }.onFailure { e ->
            return ToolResult.Failed("改日历时出错：${e.javaClass.simpleName}。")
        }.onSuccess { rows ->
            if (rows == 0) {
                return ToolResult.Failed(
                    "系统日历一行都没改（号 $eventId 这条可能已经不在了，或者那一本日历只读）。" +
                        "重新 calendar_read 查一遍，并把这条改成「读不到」告知用户。",
                )
            }
        }

        // Each changed field contributes one phrase, and the phrases are joined with "；".
        val said = edit.said.joinToString("；")
        return ToolResult.Done(
            buildString {
                append("已改号 $eventId：$said。")
                // A non-empty `seriesNote` marks the edit as affecting a whole recurring series,
                // so the reply adds that a single occurrence cannot be changed here.
                if (ok.seriesNote.isNotEmpty()) {
                    append('\n').append(ok.seriesNote)
                    append("要只改这一次，得在系统日历里改，我做不到。")
                }
                append("在系统日历（")
                // A blank calendar name falls back to a placeholder label.
                append(existing.calendarName.ifBlank { "未命名日历" })
                append("）里能看到。")
            },
        )
    }
}
