/*
 * Starts an activity from any Context and maps the outcome to a ToolResult built from the shared
 * handedOffText and jumpFailed texts. Success only means the system accepted the intent, not that
 * the receiving app did anything.
 */
package dev.beldevio.mobile.data.agent

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.handedOffText
import dev.beldevio.mobile.agent.jumpFailed

/** 把 intent 交给系统去起 Activity，只回报交出去这一步成没成。 */
internal fun handedOff(context: Context, intent: Intent, who: String, what: String, caveat: String): ToolResult {
    // 起不来时：没有能接的 App 单独说明，其余情况报异常类名。
    return runCatching {
        // NEW_TASK is required when starting from a non-Activity context such as the application
        // context. addFlags also modifies the caller's intent itself.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.fold(
        onSuccess = { ToolResult.Done(handedOffText(who, what, caveat)) },
        onFailure = { e ->
            ToolResult.Failed(
                jumpFailed(
                    what, who,
                    if (e is ActivityNotFoundException) "这台机器上没有能接「$what」的 App"
                    else e.javaClass.simpleName,
                ),
            )
        },
    )
}
