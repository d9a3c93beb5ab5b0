/*
 * Searches the granted folder tree breadth-first for entries whose names contain the query and
 * reports their full relative paths. The run method first validates the query, then mounts the
 * grant, then resolves the optional start path to a directory. It then drains a queue of folders,
 * listing each one through Vault. Caps on folders, hits and depth, plus partial listings, set a
 * truncated flag that the final scope note reports.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.FileEntry
import dev.beldevio.mobile.agent.FindHit
import dev.beldevio.mobile.agent.FindQuery
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.RelPath
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.VaultBroker
import dev.beldevio.mobile.agent.findLines
import dev.beldevio.mobile.agent.findMatch
import dev.beldevio.mobile.agent.findMissText
import dev.beldevio.mobile.agent.findQuery
import dev.beldevio.mobile.agent.findScopeNote
import dev.beldevio.mobile.agent.normRel
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.siblingNote
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.vaultGoneText
import dev.beldevio.mobile.feature.vault.Vault
import kotlinx.serialization.json.JsonObject

/**
 * 在用户授权的文件夹里按名字逐层往下搜（广度优先），报出命中的完整相对路径。
 * 最多翻 200 个文件夹、收 40 条命中，深度不超过 8 层；没翻完会在结果里说明。
 */
internal class FilesFind(
    private val context: Context,
    private val broker: VaultBroker,
) : LocalTool {
    override val name = "files_find"
    override val title = "在文件夹里搜名字"
    override val description =
        "在**用户授权的那个文件夹里按名字搜**（含子文件夹，名字里带那几个字就算，" +
            "大小写不认死）。用户说「找一下我的简历」「那个叫 report 的文件在哪」" +
            "时用，比一层一层 files_list 快得多。query 给文件名里那几个字" +
            "（如「简历」「report」）；path 可省，" +
            "给了就从那一层往里搜。命中报的是完整相对路径，要读正文就把那一条" +
            "交给 files_read。一次最多翻 200 个文件夹、念 40 条命中；**没翻完会在结果里说清**，" +
            "那时「没找到」不等于「没有」，要把 path 说到更里面再搜或把 query 说得更准。"
    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "query" to stringProp("文件名里那几个字，比如「简历」「report」；不拆词，名字里带着就算命中"),
        "path" to stringProp("从哪一层往里搜（相对那个文件夹），省略=从他授权的那一层开始"),
    )

    /**
     * Each check returns a Failed or Rejected result instead of throwing, in the order query,
     * mount, path, start directory, so a bad query is reported before the grant is touched.
     */
    override suspend fun run(args: JsonObject): ToolResult {
        val app = context.applicationContext
        val q = when (val r = findQuery(args.str("query"))) {
            is FindQuery.Bad -> return ToolResult.Failed(r.hint)
            is FindQuery.Ok -> r.key
        }

        // mount either stops with a ready-made result or yields the grant, whose label names the
        // folder in messages, and the root that every Vault call below uses.
        val (grant, root) = when (val m = mount(app, broker, "找名字里带「$q」的")) {
            is Mount.Stop -> return m.result
            is Mount.Ready -> m.grant to m.root
        }

        // The base segments serve both as the path prefix of every hit and as the starting depth.
        val base = when (val p = normRel(args.str("path"))) {
            is RelPath.Bad -> return ToolResult.Failed(p.reason)
            is RelPath.Ok -> p.segments
        }
        // Only a directory can start the search, and a Missing result lists the siblings so the
        // caller can correct the name.
        val startDir = when (val h = Vault.resolve(app, root, base)) {
            is Vault.Hit.Broken -> return ToolResult.Rejected(vaultGoneText(grant.label))
            is Vault.Hit.Missing ->
                return ToolResult.Failed("「${h.at}」不在「${h.parentLabel}」这一层里。${siblingNote(h.siblings)}")
            is Vault.Hit.Found ->
                if (h.entry.isDir) h.entry else return ToolResult.Failed(
                    "「${h.entry.name}」是一个文件，不是目录，没法从它往里搜。要搜就从它所在那一层搜（path 去掉最后那一段）。",
                )
        }

        val found = mutableListOf<FindHit>()
        var dirs = 0
        var skipped = 0
        var truncated = false

        // Each queued pair holds a folder and its segments from the root, so a hit's full path is
        // built without further lookups.
        val queue = ArrayDeque<Pair<FileEntry, List<String>>>()
        queue.add(startDir to base)
        while (queue.isNotEmpty()) {
            // Limits are checked before dequeuing, so folders still waiting in the queue mark the
            // result truncated; a queue that empties just as dirs reaches 200 does not.
            if (dirs >= 200 || found.size >= 40) { truncated = true; break }
            val (dir, at) = queue.removeFirst()
            // Counted before listing, so blocked or vanished folders also use up the 200-folder
            // budget.
            dirs++
            val level = when (val layer = Vault.list(app, root, dir.docId)) {
                is Vault.Layer.Blocked, Vault.Layer.NotFound -> { skipped++; continue }
                is Vault.Layer.Ok -> layer
            }
            if (level.truncated) truncated = true  // 这层没翻全，名字若在没报的那些里就漏了
            val entries = level.entries
            for (e in entries) {
                // p is measured from the grant root, not from startDir, so the depth cap is
                // absolute. With a base of 3 segments, subfolders are entered only while their
                // path has at most 7 segments. A matching folder is reported and still searched.
                val p = at + e.name
                if (findMatch(e.name, q)) {
                    found += FindHit(p.joinToString("/"), e)
                    if (found.size >= 40) { truncated = true; break }
                }
                // 目录照样要往下钻——它的名字不带，里面的子孙可能带；深度封顶 8 层。
                if (e.isDir && p.size < 8) queue.add(e to p)
            }
        }

        // dirs, truncated and skipped feed the scope note in both branches, so a miss after
        // truncation still says the search was partial.
        val scopeNote = findScopeNote(dirs, truncated, skipped)
        // changed is false in both branches because the search only lists folders and
        // changes nothing.
        return if (found.isEmpty()) {
            ToolResult.Done(
                "${whereLabel(grant, base)}里搜「$q」：\n$scopeNote\n${findMissText(q)}",
                changed = false,
            )
        } else {
            ToolResult.Done(
                "${whereLabel(grant, base)}里名字带「$q」的找到 ${found.size} 条：\n${findLines(found)}\n$scopeNote" +
                    "\n要读哪一个就把那一条完整 path 交给 files_read（只能读文本）。",
                changed = false,
            )
        }
    }
}
