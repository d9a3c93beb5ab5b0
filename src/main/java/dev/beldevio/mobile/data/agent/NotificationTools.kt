/*
 * Shared by the notification tools. locate turns a handle the model supplied into exactly one live
 * notification from another app, or into a finished ToolResult that ends the call. actResult maps
 * the outcome of acting on that notification to a ToolResult. Callers run locate first, act on the
 * key only when it returns Ready, and pass the Notes.Act they get back to actResult with their own
 * success and blocked texts.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.NoteHit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.findNote
import dev.beldevio.mobile.feature.notify.Notes

/*
 * Shared helpers of the notification tools: one locator, one result translation.
 */

private const val DIGEST_LIMIT = 400
private const val HIT_LIMIT = 12

/**
 * Resolves the `id` handle from the digest's row tail to exactly one live notification
 * of another app, or to the result the tool should return instead.
 */
internal fun locate(context: Context, id: String): Target {
    // Without notification access there is nothing to find, so this check comes before any lookup.
    // The reply points the model at notifications_recent, which takes the user to the system
    // toggle, and tells it not to send the user there again this turn.
    if (!Notes.accessEnabled(context)) {
        return Target.Stop(
            ToolResult.Rejected(
                "读通知要的系统「通知使用权」还没开，所以手上没有任何一条通知可处置。先叫一次 " +
                    "notifications_recent（那一只会把用户带到系统那一页开关），本轮不要重复跳。",
            ),
        )
    }
    // Trimming lets a handle with surrounding spaces still match. A handle that is blank after
    // trimming is refused here instead of being passed to findNote.
    val want = id.trim()
    if (want.isEmpty()) {
        return Target.Stop(
            ToolResult.Failed(
                "没给号（id）。先叫一次 notifications_recent 把那一行末的「号 385207」查回来，" +
                    "不要拿用户口头说的「刚才那条」猜一个号。",
            ),
        )
    }
    // Our own notifications are never targets.
    val hit = findNote(Notes.activeNotes(context).filter { it.pkg != context.packageName }, want)
    // The lookup only sees the active list with this app's own package filtered out, so a handle
    // can never resolve to one of our own notifications.
    return when (hit) {
        is NoteHit.Found -> Target.Ready(hit.note)
        // A handle that matches several notifications is a refusal, never a guess at which
        // one the model "probably" meant.
        is NoteHit.Ambiguous -> Target.Stop(
            ToolResult.Failed(
                "号「$want」同时对上了 ${hit.notes.size} 条不同的通知（号是门牌折出来的，偶尔会撞）。" +
                    "不要拿第一条动手：重新叫一次 notifications_recent 并把 app 填窄一点，拿新的那一个号再来。",
            ),
        )
        // Missing covers three cases: the user swiped the notification away, its app withdrew it,
        // or the handle came from the history part of the digest, which has no handle. The reply
        // forbids the model from claiming the action was done.
        NoteHit.Missing -> Target.Stop(
            ToolResult.Failed(
                "手上没有号「$want」的那一条通知：它要么已经被用户划掉了、要么那个 App 自己把它收了、" +
                    "要么它是刚才那本短账里的历史（历史没号、也处置不了）。照实说一句没找到，" +
                    "先叫一次 notifications_recent 重查；**绝不能回一句「已经处理了」**。",
            ),
        )
    }
}

/**
 * Turns the outcome of acting on a notification into the tool's result; [blocked] is
 * appended where the notification was gone or the system refused the action.
 */
internal fun actResult(acted: Notes.Act, did: String, blocked: String): ToolResult = when (acted) {
    // Only Did yields Done. Every other outcome is Failed, so a tool never reports success for an
    // action that did not land.
    Notes.Act.Did -> ToolResult.Done(did)
    // Gone means the notification vanished between locate and the action. The caller's blocked
    // text is appended here and for Blocked, but not for NoIntent, whose message is fixed.
    Notes.Act.Gone -> ToolResult.Failed(
        "动手的那一下扑了个空：这一条刚刚还在手上，现在系统里已经找不到了（用户自己划了或者那个 App 收了）。$blocked",
    )
    // The notification carries no tap intent, so there is nothing to open.
    Notes.Act.NoIntent -> ToolResult.Failed(
        "这一条通知本身没带「点下去去哪」的东西（静默通知、常驻服务那一类常见），所以开不了。" +
            "只能说给他听，或者让他自己点开那个 App 看。",
    )
    is Notes.Act.Blocked -> ToolResult.Failed(
        "系统拒了这一次动作（${acted.error}）。$blocked",
    )
}
