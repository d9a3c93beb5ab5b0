/*
 * Implements the files_read agent tool, which returns the body of one text file inside the user's
 * granted folder. Each gate returns a sealed result, and run maps each outcome to a ToolResult.
 * Mount and vault-availability problems become Rejected, bad or missing input becomes Failed, and
 * unreadable kinds still come back as Done, so the model relays them to the user. Only a resolved,
 * non-directory TEXT entry whose leading bytes don't look binary gets decoded and clipped.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.FileKind
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.RelPath
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.VaultBroker
import dev.beldevio.mobile.agent.fileKindOf
import dev.beldevio.mobile.agent.clipText
import dev.beldevio.mobile.agent.kindNote
import dev.beldevio.mobile.agent.looksBinary
import dev.beldevio.mobile.agent.normRel
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.siblingNote
import dev.beldevio.mobile.agent.sizeNote
import dev.beldevio.mobile.agent.sniffOf
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.textOf
import dev.beldevio.mobile.agent.vaultGoneText
import dev.beldevio.mobile.feature.vault.Vault
import kotlinx.serialization.json.JsonObject

/**
 * 读用户授权文件夹里一个文本文件的**正文**。
 *
 * 守门顺序：挂载 → 路径 → 落点（缺了给相邻提示）→ 文件族 → 读字节。
 * 读之前先按**名字+声明类型**过一道文件族：只有 TEXT 族才去读字节，
 * 其余不开流、直接给「读不了」的真话；
 * 名字像文本、文件头却是二进制的，由 [looksBinary] 挡下。
 *
 * 产出走 [clipText] 截断，截断了就在结尾老实说明只给了开头。
 */
class FilesRead(private val context: Context, private val broker: VaultBroker) : LocalTool {
    override val name = "files_read"
    override val title = "读一个文件"
    override val description = "读用户授权那个文件夹里**一个文本文件的正文**（txt / md / json / csv / 代码 / 日志 这些）。" +
        "用户说「把那份说明书第三段念给我」「我那个笔记里怎么写的」时用。" +
        "path 不知道确切写法时先 files_list 看清楚，名字差一个字就读不到。" +
        "读回来的最多 6000 字，长于这个数会说明只给了开头——**不许把它当整本回答**。" +
        "图片、音频、压缩包读不出正文，会如实说读不了；这时不要改叫一次、也不要猜内容。"
    override val policy = ToolPolicy.DIRECT

    /**
     * The single path argument must name a file; run turns its absence into a Failed result rather
     * than an exception.
     */
    override fun params() = props("path" to stringProp("相对那个文件夹的文件路径，比如 Reports/2026/notes.txt（必须指到一个文件）"))

    override suspend fun run(args: JsonObject): ToolResult {
        // The application context is used for every vault call, so the tool never holds the
        // caller's context.
        val appContext = context.applicationContext
        val path = args.str("path") ?: return ToolResult.Failed("没给 path。要先读哪一个文件？不知道名字就先叫 files_list。")

        // Mount.Stop already carries a finished result; the "读 $path" label describes this attempt
        // within it.
        val (grant, root) = when (val m = mount(appContext, broker, "读 $path")) {
            is Mount.Stop -> return m.result
            is Mount.Ready -> m.grant to m.root
        }
        val parts = when (val r = normRel(path)) {
            is RelPath.Bad -> return ToolResult.Failed(r.reason)
            is RelPath.Ok -> r.segments
        }
        // An empty segment list names the granted folder itself, which has no body to read.
        if (parts.isEmpty()) return ToolResult.Failed("path 是空的：那一层是个目录，要看清单用 files_list。")

        // Broken means the grant itself is unusable, so it is Rejected; Missing adds the nearby
        // names that siblingNote builds.
        val entry = when (val hit = Vault.resolve(appContext, root, parts)) {
            is Vault.Hit.Broken -> return ToolResult.Rejected(vaultGoneText(grant.label))
            is Vault.Hit.Missing -> return ToolResult.Failed(whereLabel(grant, parts.take(parts.lastIndexOf(hit.at).takeIf { it >= 0 } ?: parts.size)) + "里没有「${hit.at}」这个文件。" + siblingNote(hit.siblings))
            is Vault.Hit.Found -> hit.entry
        }
        // The joined segments are echoed back so the model can retry with files_list on the exact
        // same path.
        if (entry.isDir) return ToolResult.Failed("「${entry.name}」是一个目录，没有正文。要看里面有什么叫 files_list，path 给「${parts.joinToString("/")}」。")

        // 文件族定调在打开字节之前：读不出正文的东西不开流。
        val kind = fileKindOf(entry.name, entry.mime)
        // Non-text kinds return Done, not Failed, so the model reports "cannot read" instead of
        // retrying.
        if (kind != FileKind.TEXT) {
            return ToolResult.Done(
                "「${entry.name}」是${kindNote(kind)}（${sizeNote(entry.size)}），这种内容我读不出正文。照实告诉用户读不了，可以把文件名与大小念给他、让他自己打开看；不要猜里面写了什么。",
                changed = false,
            )
        }

        // Blocked is a provider error and is Rejected; NotFound means the entry vanished after
        // resolve.
        return when (val body = Vault.read(appContext, root, entry.docId)) {
            is Vault.Body.Blocked -> ToolResult.Rejected("读「${entry.name}」没成（${body.error}）：可能是那一份被删了或者提供方断了。")
            is Vault.Body.NotFound -> ToolResult.Failed("「${entry.name}」这会儿打不开（刚还在列表里，像是被删了或改名了）。")
            is Vault.Body.Ok -> {
                // 名字说是文本、过了文件族那一关，文件头却是二进制——
                // 改了名的压缩包、或者某种专有格式。
                if (looksBinary(sniffOf(body.bytes))) {
                    return ToolResult.Done(
                        "「${entry.name}」名字像文本，开头却是一串二进制——它其实不是纯文本（改了名的压缩包、或者某种专有格式）。读不出正文，照实说。",
                        changed = false,
                    )
                }
                val (text, clipped) = clipText(textOf(body.bytes))
                val head = "「${entry.name}」的正文（${sizeNote(entry.size)}，${text.length} 字）："
                // 截断要老实讲，免得把开头一段当整本来答。
                val tail = when {
                    // clipped is checked first, so when both clipped and overflow are true only
                    // the clipping note appears.
                    clipped -> "\n（上面只有开头 6000 字，这本更长——要后面的部分就告诉用户这一段到这里，别把它当成整本去回答。）"
                    body.overflow -> "\n（文件比我们能装的还大，只读回了开头那一截。）"
                    else -> ""
                }
                ToolResult.Done(head + "\n" + text + tail, changed = false)
            }
        }
    }
}
