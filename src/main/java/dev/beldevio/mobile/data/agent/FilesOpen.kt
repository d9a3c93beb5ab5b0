/*
 * Lets the user pick a different readable folder through the system picker. The `askDetail` method
 * previews the confirmation, warning when an existing grant will be released. The `run` method
 * saves the current grant's URI, asks the broker to show the picker, and then reads the grant back
 * from Vault. Comparing the old and new URIs separates "same folder picked again" from "switched
 * to a new folder".
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.VaultBroker
import dev.beldevio.mobile.agent.needVaultText
import dev.beldevio.mobile.feature.vault.Vault
import kotlinx.serialization.json.JsonObject

/**
 * 「换一个文件夹」：让用户在系统文件夹选择器里重挑一个允许读的文件夹。
 * CONFIRM：手机上要弹出系统文件夹选择器，得用户亲手做动作。
 */
class FilesOpen(
    private val context: Context,
    private val broker: VaultBroker,
) : LocalTool {

    override val name = "files_open"
    override val title = "换一个文件夹"
    override val description =
        "让用户在手机里重新挑一个允许读的文件夹（系统自己的选择器，由他亲手挑）。" +
            "用户说「换个文件夹」「看看我下载里的」「这次读文档那个目录」，或者 files_list 说「打不开/没授权」而用户想改一处时用。" +
            "**挑新的之前，当前那一个会被释放掉**：以前那一个从此读不到，这是故意的。" +
            "只是想看已经授权那一棵里有什么，用 files_list，不要拿这一只当入口。"
    override val policy = ToolPolicy.CONFIRM

    override fun askDetail(args: JsonObject): String {
        val cur = Vault.current(context)
        return if (cur == null) {
            "手机上会弹出系统文件夹选择器，请用户挑一个允许读的文件夹。只有他挑的那一个能被读，别的都看不见。"
        } else {
            "手机上会弹出系统文件夹选择器，请用户挑一个新的。当前挂着的「${cur.label}」会同时被释放，以后读不到了。"
        }
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val ctx = context.applicationContext
        // Captured before the picker runs, so the comparison at the end sees the grant that
        // existed before the pick.
        val oldUri = Vault.current(ctx)?.uri

        // 请用户在系统选择器里挑；chosen 为 null 表示没挑上。
        val chosen = broker.request("现在需要你挑一个允许我读的文件夹。")
        // Success is judged by the grant Vault now holds, not by chosen; chosen only selects the
        // rejection text: null means nothing was picked, non-null means a pick happened but no
        // grant was mounted.
        val grant = Vault.grantOrNull(ctx)
        if (grant == null) {
            return ToolResult.Rejected(
                if (chosen == null) needVaultText("用户想换一个允许读的文件夹。")
                else "用户挑完了，但那一棵没挂上（多半选中的不是文件夹，或者那家提供方不给持久授权）。" +
                    "让用户重选一次；在这之前别说读不到东西。",
            )
        }

        // A first grant (oldUri null) and a real switch both take the else branch and return Done
        // without changed set.
        return if (oldUri != null && oldUri == grant.uri) {
            // 用户又挑了同一个。
            ToolResult.Done("还是原来那一个「${grant.label}」，没换。要看里面有什么叫 files_list。", changed = false)
        } else {
            ToolResult.Done(
                "已经挂上「${grant.label}」（之前的那一个已经不再能读了）。" +
                    "先叫一次 files_list 看看里面有什么，再回答用户原来那句话。",
            )
        }
    }
}
