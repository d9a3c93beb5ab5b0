/*
 * Finds the root of the folder the user has authorized, asking the user to pick one when no grant
 * is stored, and formats breadcrumb labels for locations. mount returns Mount.Ready with the grant
 * and its root, or Mount.Stop with a ToolResult that the caller returns as is.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context

import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.TreeRoot
import dev.beldevio.mobile.agent.VaultBroker
import dev.beldevio.mobile.agent.needVaultText
import dev.beldevio.mobile.agent.vaultGoneText
import dev.beldevio.mobile.data.store.VaultGrant
import dev.beldevio.mobile.feature.vault.Vault

/**
 * 取得已授权文件夹的根：已有授权就直接用；没有时请用户挑一个，挑不成就交回停话。
 */
internal suspend fun mount(context: Context, broker: VaultBroker, task: String?): Mount {
    val held = Vault.grantOrNull(context)
    if (held != null) {
        // A stored grant whose root cannot be resolved fails at once instead of prompting again,
        // and the message tells the model to call files_open to replace it.
        val root = Vault.rootOf(held)
            ?: return Mount.Stop(
                ToolResult.Failed(
                    "记录里有一个已授权的文件夹，但它那条地址读不出来（可能被手工改过）。叫一次 files_open 让用户重新选一个，覆盖掉这条坏的。",
                ),
            )
        return Mount.Ready(held, root)
    }
    val stale = Vault.current(context)
    val reason = buildString {
        append("现在需要你挑一个允许我读的文件夹。")
        when {
            stale == null -> Unit
            Vault.bookUnreadable(context) ->
                append("之前记的那一条现在打不开了，要重新选一次。")
            else -> append(vaultGoneText(stale.label) + "\n")
        }
    }
    // A null result from request leads to the need-folder message, which includes the task if it
    // is not blank. Any other result means the picker finished but no grant was recorded.
    val ok = broker.request(reason)  // 等选择器结果
    // 选择器有结果也不等于授权已记下：选中的不是文件夹、或提供方不给持久授权时，这里仍取不到。
    val picked = Vault.grantOrNull(context)
        ?: return Mount.Stop(
            ToolResult.Rejected(
                if (ok == null) needVaultText(task?.takeIf { it.isNotBlank() }?.let { "用户想做的事：$it。" }.orEmpty())
                else "用户在选择器里挑完了，但那一棵没挂上（多半选中的不是一个文件夹，或者那家的提供方不给持久授权）。让用户重选一次，或者去设置页里选；在那之前不要猜文件里写了什么。",
            ),
        )
    val root = Vault.rootOf(picked)
        ?: return Mount.Stop(ToolResult.Failed("刚选完的那一棵读不出来，请重选一次。"))
    return Mount.Ready(picked, root)
}

/** 给人看的位置名：文件夹名加子路径，像面包屑。 */
internal fun whereLabel(grant: VaultGrant, segments: List<String>): String {
    // For example, label "Docs" with segments [a, b] gives 「Docs／a／b」, and a blank label falls
    // back to the generic name.
    val tail = if (segments.isEmpty()) "" else "／" + segments.joinToString("／")
    return "「" + grant.label.ifBlank { "已打开的文件夹" } + tail + "」"
}
