/*
 * Answers an agent's request to read this phone's system notifications, either as a short
 * newest-first list or as a count per app. run first checks for notification access. Without it,
 * run only sends the user to the settings page and returns without reading. With access, it merges
 * entries, narrows them by time window, app, text and live status, leaves out this app's own
 * notifications, and formats the result. Every answer, including empty ones, ends with caveats
 * about skipped or unreadable records, a disconnected listener and any note the window adjustment
 * produced.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.NoteWindow
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.appDigest
import dev.beldevio.mobile.agent.boolProp
import dev.beldevio.mobile.agent.digestLines
import dev.beldevio.mobile.agent.filterNotes
import dev.beldevio.mobile.agent.fitWindow
import dev.beldevio.mobile.agent.flag
import dev.beldevio.mobile.agent.fmtAgo
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.noteLines
import dev.beldevio.mobile.agent.noteRef
import dev.beldevio.mobile.agent.notesCaveat
import dev.beldevio.mobile.agent.otpFromNotes
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.notify.Notes
import kotlinx.serialization.json.JsonObject

/**
 * 读这台手机上的系统通知：逐条念最近的几条，或者按 App 数一遍。
 */
class NotesRecent(private val context: Context) : LocalTool {
    override val name = "notifications_recent"
    override val title = "念最近的通知"
    override val description =
        "读**这台手机上的系统通知**：最近弹出的、或者此刻还挂在通知栏里的那几条。用户说「刚才那条微信/短信说的啥」「我的验证码是多少」「有什么没看的消息」「今天来了多少条」时用。只读，不点开也不划掉任何一条（那有另外两只）。能看到的只有**开了通知使用权之后**的那些：授权之前、以及服务没起来的那段时间里的通知，查不回来，要如实说。念出来的每一行末尾带一个「（号 385207）」：那是下一步点开或划掉用的，要给用户说就整行一起说。**验证码这一类不要直接报给用户就完事**：念出来时要带上是哪一条、哪个 App，让用户自己核对；同时挂着两条验证码时绝不替他挑一条。本 App 自己发的那几条（连接状态、任务收尾、到点提醒）永远不在这儿出现。"
    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "app" to stringProp("只看某一个 App 发的：「微信」「短信」「钉钉」。没说就省略"),
        "query" to stringProp("只要文字里带着某个词的那几条：「验证码」「快递」。没说就省略"),
        "minutes" to intProp("往前看多少分钟，省略=180（3 小时）。最多 24 小时"),
        "unread" to boolProp("true = 只念此刻还挂在通知栏里的那几条（用户说「还有什么没看的」时）。默认 false"),
        "digest" to boolProp("true = 不逐条念，只按 App 数一遍（每家几条、最新一条多久之前）：用户问「今天微信来了多少条」这类问题用它。默认 false。开了这一档就不要再指望拿到正文"),
    )

    /**
     * now is read once, so the filtering and every "ago" label in one answer share the same
     * reference time.
     */
    override suspend fun run(args: JsonObject): ToolResult {
        val now = System.currentTimeMillis()

        // 没有通知使用权时先把用户带去设置页，本轮不读
        if (!Notes.accessEnabled(context)) {
            // Went returns Rejected rather than Failed. Its text tells the agent not to call again
            // until the user confirms, because each call would push the user out of the app again.
            return when (val opened = Notes.openAccessSettings(context)) {
                Notes.Opened.Went -> ToolResult.Rejected(
                    "读通知要的是系统「通知使用权」，那不是会弹框的运行时权限，所以我不能自己拿。" +
                        "已经把用户带到那一页（设置 › 应用 › 特殊访问权限 › 通知使用权），让他把本 App 那颗开关开成蓝的，" +
                        "回来说一句就照念。**在用户说开好了之前，不要再调用这一只手**——那只会把他一次次踢出 App。"
                )

                Notes.Opened.NotFound -> ToolResult.Failed(
                    "这台机器上找不到「通知使用权」那一页设置（ROM 改过路径）。让用户自己在系统设置里搜「通知使用权」或者「特殊应用权限」，" +
                        "把本 App 开上；开完再说一句。"
                )

                is Notes.Opened.Failed -> ToolResult.Failed(
                    "跳去那一页设置没成（${opened.error}），也没法读通知。让用户自己去系统设置里把本 App 的「通知使用权」打开，开完再说一句。"
                )
            }
        }

        // entries are what gets filtered and shown; book is used only to build the caveat text.
        val (entries, book) = Notes.merged(context)
        // From here on, win.minutes is used instead of the raw argument, both for filtering and in
        // the reply text, so the span reported is the span actually searched.
        val win = fitWindow(args.int("minutes"))
        val digest = args.flag("digest")
        val app = args.str("app")
        val query = args.str("query")
        val minutes = win.minutes
        // 本 App 自己发的通知不算在内
        val own = context.packageName

        if (digest) {
            // Digest mode uses a cap of 400 instead of 12 because it only shows counts, so more
            // entries can be tallied without making the answer longer.
            val hit =
                filterNotes(entries, now, app, query, minutes, own, limit = 400, unreadOnly = args.flag("unread"))
            val caveat = bookCaveat(book) + windowCaveat(win)
            // An empty result has two cases. No entries at all returns Done and tells the agent
            // not to invent a code. Entries that exist but match nothing return Failed and suggest
            // a wider window or fewer filters. The list path below repeats this split.
            if (hit.isEmpty()) return if (entries.isEmpty()) {
                ToolResult.Done("通知栏此刻是空的，账上也没有记下来的任何一条。如果用户正在等一条短信验证码，那就是还没到——让他再等等，或者去短信 App 里直接看；不要去猜一串号码给他。$caveat", changed = false)
            } else ToolResult.Failed(
                "近 ${win.minutes} 分钟里没有符合条件的那一条（一共有 ${entries.size} 条，都在别的时间或别的 App 里）。" +
                    "可以让 minutes 放大一点、或者去掉 app / query / unread 再查一次；两次都没有就照实说没看到，别拿别的时间的那条凑。$caveat"
            )
            val rows = appDigest(hit)
            // With one row, the heading names that app. For example, a single row with count 5
            // reads as only that app sending 5 in the window.
            val head = if (rows.size == 1) {
                "近 ${win.minutes} 分钟只有 ${rows.first().app} 来了 ${rows.first().count} 条："
            } else "近 ${win.minutes} 分钟一共 ${hit.size} 条，按 App 数："
            return ToolResult.Done("$head\n${digestLines(rows, now)}$caveat", changed = false)
        }
        val shown = filterNotes(entries, now, app, query, minutes, own, limit = 12, unreadOnly = args.flag("unread"))

        val caveat = bookCaveat(book) + windowCaveat(win)

        if (shown.isEmpty()) {
            // 账上一条都没有，和按条件筛空了，是两种回答
            return if (entries.isEmpty()) ToolResult.Done(
                "通知栏此刻是空的，账上也没有记下来的任何一条。如果用户正在等一条短信验证码，" +
                    "那就是还没到——让他再等等，或者去短信 App 里直接看；不要去猜一串号码给他。$caveat",
                changed = false
            ) else ToolResult.Failed(
                "近 ${win.minutes} 分钟里没有符合条件的那一条（一共有 ${entries.size} 条，都在别的时间或别的 App 里）。" +
                    "可以让 minutes 放大一点、或者去掉 app / query / unread 再查一次；两次都没有就照实说没看到，别拿别的时间的那条凑。$caveat"
            )
        }

        val list = noteLines(shown, now)

        // 疑似验证码：同一串只留第一条
        val otps = otpFromNotes(shown).distinctBy { it.second }
        // Codes were deduplicated by their string, so two notifications carrying the same code
        // count once. With exactly one code, it is given with its app, its age and its ref when
        // noteRef returns one. With two or more, all are listed and the agent is told to ask the
        // user rather than take the first.
        val otpTail = when {
            otps.isEmpty() -> ""
            otps.size == 1 -> {
                val b = otps.first()
                "\n这条里像是验证码的那串：${b.second}（来自 ${b.first.app}，${fmtAgo(b.first.postedAt, now)}${noteRef(b.first)?.let { "，号 $it" } ?: ""}）。念给用户听，并让他自己核对是不是他刚才要的那个网站/App 发的——不是我们替他确认。"
            }

            else -> "\n有 ${otps.size} 条都带着像是验证码的串，我不替你挑：\n" + otps.joinToString("\n") { (e, code) ->
                "· $code ← ${e.app}，${fmtAgo(e.postedAt, now)}${noteRef(e)?.let { "，号 $it" } ?: ""}"
            } + "\n问用户是要哪一个，别自己拿第一条。"
        }

        val head = if (shown.size == 1) "这近的一条通知：" else "最近的 ${shown.size} 条通知（新→旧）："
        // 念出的几条没有一条还挂在通知栏里时，补一句它们点不开也划不掉
        val note = if (shown.none { it.live }) {
            "\n（上面这几条都只来自刚才那本短账，已经不在通知栏里了：没有号，也就点开与划掉都办不了，只能念给他听。）"
        } else ""
        // The reply is assembled in order: heading, lines, code tail, the not-live note, then
        // caveats.
        return ToolResult.Done("$head\n$list$otpTail$note$caveat", changed = false)
    }

    /**
     * Wraps the window's note in parentheses, or yields an empty string when the window carries no
     * note.
     */
    private fun windowCaveat(win: NoteWindow): String = win.note?.let { "（$it）" }.orEmpty()

    /**
     * Adds a warning when the listener is not connected, because then currently posted
     * notifications are missing and only previously recorded entries were read.
     */
    private fun bookCaveat(book: Notes.Book): String =
        notesCaveat(book.skipped, book.unreadable) + if (!Notes.isConnected()) {
            "（提醒一句：系统的监听此刻没连上，所以**现在还挂在通知栏里的那几条拿不到**，上面念的只是账上刚才记下的那些。）"
        } else ""
}
