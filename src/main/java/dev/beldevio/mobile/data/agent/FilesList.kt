/*
 * Lists one level of the folder tree the user has granted, for the agent. The `run` method first
 * mounts the grant and returns early with the mount's own result if it isn't ready. It then
 * normalises the optional path into segments, resolves them with `Vault.resolve`, and lists up to
 * 60 children of the resolved directory with `Vault.list`. Each outcome of resolve and list maps
 * to a different `ToolResult`: Done for a listing or for a path that lands on a file, Failed for
 * bad or vanished paths, and Rejected when the tree or a layer cannot be opened.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.RelPath
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.VaultBroker
import dev.beldevio.mobile.agent.fileKindOf
import dev.beldevio.mobile.agent.kindNote
import dev.beldevio.mobile.agent.listLines
import dev.beldevio.mobile.agent.normRel
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.siblingNote
import dev.beldevio.mobile.agent.sizeNote
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.vaultGoneText
import dev.beldevio.mobile.feature.vault.Vault
import kotlinx.serialization.json.JsonObject

/**
 * 「这个文件夹里有什么」：列出用户授权的那个文件夹里某一层的名字、是不是目录、多大。只读，DIRECT。
 *
 * path 是相对授权树的；省略 = 根。解析交给 Vault.resolve，找不到某一项时把这一层的兄弟项一起带回。
 */
class FilesList(
    private val context: Context,
    private val broker: VaultBroker,
) : LocalTool {

    override val name = "files_list"
    override val title = "看文件夹里有什么"
    override val description =
        "列**用户在手机上授权打开的那个文件夹**里的东西：文件名、是目录还是文件、多大。" +
            "用户说「我下载里那个文件叫什么」「看看那个文件夹」「找一下我的简历」时用。" +
            "path 是相对那一个文件夹的路径，省略就是它本身；一次只列一层，要看里面就把 path 说到下一层。" +
            "找不到某一项时会把这一层里有什么一起告诉你——照着它挑，不要换个拼写再撞一次。" +
            "还没授权时，手机上会弹出系统的文件夹选择器由用户亲手挑；我们看不见他没选之前的任何东西。" +
            "只能读文本文件的正文（那要用 files_read），这一只手只看清单。"
    override val policy = ToolPolicy.DIRECT

    override fun params() = props(
        "path" to stringProp(
            "相对那个文件夹的一层路径，比如 Reports 或 Reports/2026；省略=从他授权的那一层开始看",
        ),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        val ctx = context.applicationContext
        // The label given to mount is "看 <path>" only when a path argument is present; with no
        // path it is null.
        val mounted = mount(ctx, broker, args.str("path")?.let { "看 $it" })
        if (mounted is Mount.Stop) return mounted.result
        // Stop has already returned, so this cast assumes the remaining case is Ready; any other
        // Mount variant would throw ClassCastException here.
        mounted as Mount.Ready
        val grant = mounted.grant
        val root = mounted.root

        // A bad path fails before any storage access; the Ok segments are used both to resolve and
        // to build the whereLabel heading.
        val rel = when (val r = normRel(args.str("path"))) {
            is RelPath.Bad -> return ToolResult.Failed(r.reason)
            is RelPath.Ok -> r.segments
        }
        // A missing segment comes back as Failed with the missing name, its parent's label and a
        // note on the siblings, so the model can choose from real names instead of guessing
        // spellings.
        when (val hit = Vault.resolve(ctx, root, rel)) {
            is Vault.Hit.Broken -> return ToolResult.Rejected(vaultGoneText(grant.label))
            is Vault.Hit.Missing -> return ToolResult.Failed(
                "「${hit.at}」不在「${hit.parentLabel}」这一层里。${siblingNote(hit.siblings)}",
            )
            is Vault.Hit.Found -> {
                // A path that ends on a file is not an error: it returns Done with the file's kind
                // and size and points to files_read.
                if (!hit.entry.isDir) {
                    return ToolResult.Done(
                        "${hit.entry.name} 是一个文件（${kindNote(fileKindOf(hit.entry.name, hit.entry.mime))}，" +
                            "${sizeNote(hit.entry.size)}），不是目录，所以没有「里面的清单」。" +
                            "要读它的正文叫 files_read，path 给完整那一条。",
                        changed = false,
                    )
                }
                // 一层最多取 60 项
                val layer = Vault.list(ctx, root, hit.entry.docId, 60)
                // The same limit of 60 goes to `Vault.list` and to `listLines`; the heading counts
                // only the returned entries, so a truncated layer shows its count plus the extra
                // note about unseen names.
                return when (layer) {
                    is Vault.Layer.Ok -> {
                        val n = layer.entries.size
                        // An empty layer gets its own heading, while Blocked stays a separate
                        // Rejected case so an unreadable layer is never reported as empty.
                        val head = if (n == 0) "${whereLabel(grant, rel)}里一个东西都没有。"
                                   else "${whereLabel(grant, rel)}这一层有 $n 项："
                        val more = if (layer.truncated) "\n（这一层比这更宽，后面的名字没翻到。）" else ""
                        ToolResult.Done(
                            "$head\n${listLines(layer.entries, 60)}$more\n" +
                                "要读哪一个就把完整 path 交给 files_read（只能读文本）。",
                            changed = false,
                        )
                    }
                    is Vault.Layer.Blocked -> ToolResult.Rejected(
                        "「${hit.entry.name}」这一层打不开（${layer.error}）。" +
                            "可能是 SD 卡被拔了、云盘的 App 掉线了，也可能用户撤了授权——" +
                            "这不是「这一层是空的」，两句话别说混。",
                    )
                    // NotFound here means the directory resolved a moment ago but could not be
                    // listed, so it is worded as moved or deleted.
                    Vault.Layer.NotFound -> ToolResult.Failed(
                        "「${hit.entry.name}」这一层现在打不开了（刚还在，像是被删或者被移走了）。",
                    )
                }
            }
        }
    }
}
