/*
 * Removes one entry from the local memory store. It loads all entries and resolves a single target
 * by exact id first, then by a case-insensitive substring of text. It then saves the list back
 * with that id removed through applyMemoryRemove. Each kind of miss returns a Failed message that
 * steers the model toward a valid id or a longer text.
 */
package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.MemoryEntry
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.applyMemoryRemove
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.domain.repo.LocalMemoryStore
import kotlinx.serialization.json.JsonObject

/**
 * 让模型**删掉**一条本机长记忆。
 *
 * 先按 id 精确点名；id 没给或找不到时，再按原文片段找，只有唯一命中才删。
 */
class ForgetLocal(private val store: LocalMemoryStore) : LocalTool {
    override val name = "forget_local"
    override val title = "删一条长记忆"
    override val description =
        "删掉一条已经过时或他要求删掉的长记忆。先照注入块里那行 id 删；" +
        "没记住 id 就给 text 里的一段原文。"
    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "id" to stringProp("注入块里那条的 id（形如 m-1700000000000）"),
        "text" to stringProp("没 id 时给它原文里的一段，唯一匹配才删"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        // One snapshot serves the empty check, the lookup and the list that gets saved back.
        val entries = store.load()
        if (entries.isEmpty()) {
            return ToolResult.Done("本机记忆现在一条都没有，没什么可删的。", false)
        }

        val id = args.str("id")
        val text = args.str("text")
        // An id that matches nothing falls through to text matching via the elvis operator, so a
        // wrong id plus a good text still deletes.
        val hit: MemoryEntry? = (if (id != null) entries.firstOrNull { it.id == id } else null)
            ?: if (text != null) {
                // An empty text is contained in every entry, so it only hits when exactly one
                // entry exists.
                entries.filter { it.text.contains(text, ignoreCase = true) }
                    .singleOrNull() // 多条同时命中 = 含糊，单条才算精确点名
            } else null
        if (hit == null) {
            return ToolResult.Failed(
                when {
                    // When an id was given, the failure is reported as an id miss even if text
                    // also failed. Each entry is listed as its id followed by its first 20
                    // characters.
                    id != null ->
                        "没有 id=$id 这一条。现在是这几条：" +
                            entries.joinToString("；") { "${it.id}=${it.text.take(20)}" } +
                            "。要删别的就照这些 id 来，或者直接用 text 给一段原文。"
                    text != null ->
                        "「$text」匹配不到唯一一条（要么没有，要么好几条）。给准确 id，" +
                            "或者把原文写长一点。"
                    else -> "没给 id 也没给 text，删不了。注入块里每条末尾都带着 id。"
                },
            )
        }
        // Removal is keyed on the hit's id, and the whole remaining list is written back.
        store.save(applyMemoryRemove(entries, hit.id))
        return ToolResult.Done("已删掉那条「${hit.text}」。")
    }
}
