/*
 * Fires the tap intent of one notification of another app, chosen by the digest handle, which
 * sends the user into that app. It follows the same flow as dismissing. The CONFIRM policy puts
 * askDetail's text in front of the user first, built on a fresh lookup. Then run resolves the
 * handle through locate and maps the outcome of Notes.openNote through actResult.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.NoteHit
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.findNote
import dev.beldevio.mobile.agent.handedOffText
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.notify.Notes
import kotlinx.serialization.json.JsonObject

/**
 * Activates one notification's own tap intent, picked by the id from the digest.
 * Always CONFIRM: it lands the user on another app's screen.
 */
class NotificationsOpen(private val context: Context) : LocalTool {
    override val name: String = "notifications_open"
    override val title: String = "点开那条通知"
    override val description: String =
        "按号点开通知栏里的那一条（等于替他点一下那条横幅，会跳到那个 App 对应的那一页）。用户说" +
            "「点开那条」「把我带到那里去」时用；id 必须是刚才 notifications_recent 行末那个 6 位号。" +
            "只能点开**此刻还挂在栏里**的那一条，已经划掉的开不了。会先问用户点不点头。"
    override val policy: ToolPolicy = ToolPolicy.CONFIRM

    /**
     * The parameter text tells the model the handle may be given without the 号 character and must
     * come from a fresh digest, not from memory of an earlier turn.
     */
    override fun params(): JsonObject =
        props("id" to stringProp("那一行末的号（不带「号」字也可以）：必须是刚查回来的那一个，不要凭上一轮的记忆填"))

    override fun askDetail(args: JsonObject): String {
        // Any outcome other than Found leaves a prompt with only the raw handle. A found note
        // shows its app and a title or body cut to 30 characters.
        val found = findNote(Notes.activeNotes(context).filter { it.pkg != context.packageName }, args.str("id").orEmpty())
            as? NoteHit.Found
        val note = found?.note
        return if (note == null) {
            "点开通知栏里号「${args.str("id").orEmpty()}」的那一条"
        } else {
            "点开「${note.app}」那条通知（${(note.title.ifBlank { note.text }).take(30)}），会跳到那个 App 里"
        }
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val target = locate(context, args.str("id").orEmpty())
        return when (target) {
            is Target.Stop -> target.result
            is Target.Ready -> {
                val note = target.note
                // The success text from handedOffText admits that the opened screen cannot be
                // seen. A missing tap intent gets actResult's own fixed message instead of the
                // blocked text below.
                actResult(
                    Notes.openNote(context, note.key),
                    handedOffText(note.app, "那条通知", "那边打开的是什么页面我们看不见，只能对用户说「已经替你点开那条通知了，看一下对不对」。"),
                    "不要回「已经打开了」；可以说让他自己下拉通知栏点那一条。",
                )
            }
        }
    }
}
