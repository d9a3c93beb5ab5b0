package dev.beldevio.mobile.data.agent

import android.os.Looper
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ToolCall
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.VaultBroker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

/**
 * One call through ToolKit, as the assistant makes it; the main looper turns until it ends.
 * [nudge] runs once after the first turn (e.g. to answer a system callback the call waits on).
 */
fun ToolKit.call(name: String, args: String = "{}", nudge: (() -> Unit)? = null): ToolResult {
    val job = CoroutineScope(Dispatchers.Unconfined).async { dispatch(ToolCall("t", name, args)) }
    val end = System.currentTimeMillis() + 10_000
    var nudged = nudge == null
    while (!job.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!nudged) { nudge?.invoke(); nudged = true }
        check(System.currentTimeMillis() < end) { "$name did not finish" }
        Thread.sleep(2)
    }
    return job.getCompleted()
}

/** Answers the next permission ask as the user would. */
fun PermissionBroker.answerNext(granted: Boolean) {
    CoroutineScope(Dispatchers.Unconfined).launch { pending.first { it != null }; resolve(granted) }
}

/** Answers the next folder ask with [uri] (null = the user backed out). */
fun VaultBroker.answerNext(uri: String?) {
    CoroutineScope(Dispatchers.Unconfined).launch { pending.first { it != null }; resolve(uri) }
}
