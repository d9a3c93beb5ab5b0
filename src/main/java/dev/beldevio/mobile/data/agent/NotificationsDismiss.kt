/*
 * Swipes away one notification of another app, chosen by the handle the model copied from the
 * notifications_recent digest. Because the policy is CONFIRM, askDetail builds the confirmation
 * text first, and run executes only after that. Each of them looks the notification up again in
 * the live list, so it may have vanished in between. run hands the lookup and its refusals to
 * locate and maps the result of Notes.dismissNote through actResult.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.NoteHit
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.findNote
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.notify.Notes
import kotlinx.serialization.json.JsonObject

/**
 * Swipes one notification away, picked by the id from the digest. Always CONFIRM:
 * dismissing cannot be undone.
 */
class NotificationsDismiss(private val context: Context) : LocalTool {
    override val name: String = "notifications_dismiss"
    override val title: String = "划掉那条通知"
    override val description: String =
        "把通知栏里的那一条划掉（等于替他手指一划）。用户说「划掉它」「不要挂在那儿」时用；id 必须是" +
            "刚才 notifications_recent 行末那个 6 位号。不可逆：划完就只有一份短时的本地短账记得它写过什么。" +
            "只划那一条，不会替他回消息也不会把那个 App 关掉。会先问用户点不点头。"
    override val policy: ToolPolicy = ToolPolicy.CONFIRM

    override fun params(): JsonObject =
        props("id" to stringProp("那一行末的号：必须是刚查回来的那一个"))

    override fun askDetail(args: JsonObject): String {
        // This repeats locate's lookup without its access and blank checks. Any outcome other than
        // Found, including Ambiguous, falls back to a prompt built from the raw id alone.
        val found = findNote(Notes.activeNotes(context).filter { it.pkg != context.packageName }, args.str("id").orEmpty())
            as? NoteHit.Found
        // A blank title falls back to the body text, and either is cut to 30 characters so the
        // confirmation prompt stays one short line.
        val note = found?.note
        return if (note == null) {
            "划掉通知栏里号「${args.str("id").orEmpty()}」的那一条"
        } else {
            "把「${note.app}」那条通知划掉（${(note.title.ifBlank { note.text }).take(30)}）——划完栏里就没了"
        }
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val target = locate(context, args.str("id").orEmpty())
        return when (target) {
            is Target.Stop -> target.result
            is Target.Ready -> {
                val note = target.note
                // The text is captured before dismissing because afterwards it is gone from the
                // shade. Blank parts are dropped before joining, so an empty title with text "hi"
                // echoes just "hi". The whole echo is capped at 200 characters.
                val echo = listOf(note.title, note.text).filter { it.isNotBlank() }.joinToString("：").take(200)
                // The blocked text tells the model not to say it was swiped away, since the banner
                // is probably still on screen.
                actResult(
                    Notes.dismissNote(context, note.key),
                    "已经把「${note.app}」那条通知从栏里划掉了。它刚才写的是：$echo\n" +
                        "这一条只能对用户说「已经划掉了」，并把上面那一句带给他看；不要许诺还能在通知栏里找到它。",
                    "不要说「已经划掉了」，那条横幅多半还在屏幕上。",
                )
            }
        }
    }
}
