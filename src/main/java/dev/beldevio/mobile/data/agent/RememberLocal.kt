/*
 * Checks one sentence from the agent's arguments and upserts it into the on-device long-term
 * memory list. Text that memorySecretReason flags is refused before the store is touched.
 * Otherwise the whole list is loaded, run through applyMemoryUpsert with kind, reason and
 * timestamp, and saved back, and the reply compares list sizes.
 */
package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.MemoryKind
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.applyMemoryUpsert
import dev.beldevio.mobile.agent.memorySecretReason
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.domain.repo.LocalMemoryStore
import kotlinx.serialization.json.JsonObject

/**
 * 往本机长记忆里写一条以后都用得上的事实；带号码、密钥之类的内容会被打回。
 */
class RememberLocal(private val store: LocalMemoryStore) : LocalTool {

    override val name = "remember_local"
    override val title = "记一条长记忆"
    override val description =
        "往本机长记忆里落一条**以后都用得上**的事实。只在用户明说「记住/以后都/一直」，" +
            "或者同一件事已经纠正过你两次时才用。一句陈述句，120 字以内，不带号码、密钥、精确坐标。"
    override val policy = ToolPolicy.DIRECT

    override fun params() = props(
        "text" to stringProp("要记住的那一句话，陈述句"),
        "kind" to stringProp("preference=他喜欢怎么做；fact=关于他的事实；lesson=你哪里做错了要改。可省略，默认 fact"),
        "why" to stringProp("为什么现在记：例如「用户原话：以后都别给我加表情」。可省略"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        // A missing text argument ends the call as Failed with no load or save.
        val said = args.str("text")
            ?: return ToolResult.Failed("没给 text。要记什么都没说，这条不写。")
        memorySecretReason(said)?.let {
            return ToolResult.Failed(
                "这条不能进长记忆：$it 改写成一句「指代」再来，例如把号码换成「存在通讯录里的备注名」。",
            )
        }
        val kind = MemoryKind.fromWire(args.str("kind"))
        val now = System.currentTimeMillis()
        val before = store.load()
        // When why is absent, a fixed source label is stored instead. The returned id picks out
        // this entry in the new list.
        val (after, id) = applyMemoryUpsert(before, kind, said, args.str("why") ?: "本机助手", now)
        store.save(after)
        // Counts one entry as added unless the id was already in the list. For example, a new entry
        // with 50 before and 50 after reports 1 pushed out, while 10 before and 11 after reports none.
        val evicted = before.size + (if (before.any { it.id == id }) 0 else 1) - after.size
        val saved = after.first { it.id == id }
        val note = if (evicted > 0) "。账上到上限了，把最旧那 $evicted 条挤掉了。" else "。这条以后每次都会跟着带上，只在**下一个任务**起效（当前任务里我先按原来的记着）。"
        return ToolResult.Done("已记下（id=$id）：${saved.text}$note")
    }
}
