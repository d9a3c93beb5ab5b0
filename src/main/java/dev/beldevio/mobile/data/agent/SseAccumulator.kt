/*
 * Assembles one streamed chat-completion reply from SSE lines. Callers pass each line to feed in
 * arrival order, and feed returns thinking and answer fragments as they come. Meanwhile it
 * accumulates text, prompt token usage, finish reason, error notes and tool-call pieces in the
 * instance's fields. Once the stream ends, outcome is called once to turn that state into an Ok or
 * Failed ChatOutcome. An instance holds a single reply and has no reset, so each reply needs a new
 * accumulator.
 */
package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.ChatOutcome
import dev.beldevio.mobile.agent.FailKind
import dev.beldevio.mobile.agent.StreamDelta
import dev.beldevio.mobile.agent.ToolCall
import dev.beldevio.mobile.agent.briefError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * 把 SSE 流拼成一轮消息。
 *
 * 一轮的 reply 被切成一串 tool_calls 片段，同一个 name 和 arguments 会跨好几行
 * 接着写下去——下面的 merge 按 index 归并。
 *
 * 累积期间边读边吐 Thinking/Answer 片段；读完后由 [outcome] 定一个终态。
 */
class SseAccumulator {
    private val answer = StringBuilder()
    private val thinking = StringBuilder()
    /**
     * A sorted map keeps the slots ordered by index, so outcome emits tool calls in index order
     * whatever order their fragments arrived in.
     */
    private val slots = sortedMapOf<Int, Slot>()
    private var promptTokens: Int? = null
    private var finishReason: String? = null
    private var errorNote: String? = null
    /**
     * This is set only by the [DONE] sentinel, and outcome never reads it.
     */
    var endedCleanly = false
        private set

    /**
     * 返回这一行带来的思考 / 正文片段；不是 data: 行或者解析不了就返回空表。
     */
    fun feed(line: String): List<StreamDelta> {
        // For "data: {...}", substring(5) drops exactly the five characters of "data:" and the
        // trim leaves "{...}". Any other line, such as a comment or an event line, yields nothing.
        val payload = line.trim().takeIf { it.startsWith("data:") }?.substring(5)?.trim() ?: return emptyList()
        if (payload == "[DONE]") { endedCleanly = true; return emptyList() }
        // Malformed JSON or a non-object payload returns an empty list instead of throwing, so one
        // bad line does not abort the stream.
        val obj = runCatching { Json.parseToJsonElement(payload) as? JsonObject }.getOrNull() ?: return emptyList()

        (obj["error"] as? JsonObject)?.let { errorNote = briefError(it.toString()) }
        ((obj["usage"] as? JsonObject)?.get("prompt_tokens") as? JsonPrimitive)?.intOrNull?.let { promptTokens = it }

        // Only the first choice is read. The error and usage fields above are still recorded even
        // when a chunk has no choices.
        val choice = (obj["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return emptyList()
        (choice["finish_reason"] as? JsonPrimitive)?.contentOrNullSafe()?.let { finishReason = it }

        // A chunk without a delta can still have set finishReason on the line before.
        val delta = choice["delta"] as? JsonObject ?: return emptyList()
        val out = ArrayList<StreamDelta>(2)
        // 两个都吐，别二选一
        readContent(delta["reasoning_content"])?.takeIf { it.isNotEmpty() }?.let {
            thinking.append(it)
            out.add(StreamDelta.Thinking(it))
        }
        readContent(delta["content"])?.takeIf { it.isNotEmpty() }?.let {
            answer.append(it)
            out.add(StreamDelta.Answer(it))
        }
        (delta["tool_calls"] as? JsonArray)?.let { mergeCalls(it) }
        // If a line carries both reasoning and content, both fragments are returned in that order,
        // reasoning first.
        return out
    }

    /** 流读完后调一次。 */
    fun outcome(): ChatOutcome {
        // Slots whose name never arrived are dropped. Empty arguments become "{}" so each ToolCall
        // carries an object-shaped string.
        val calls = slots.values.mapNotNull { slot ->
            val name = slot.name.toString()
            if (name.isBlank()) null
            else ToolCall(slot.id, name, slot.args.toString().ifBlank { "{}" })
        }
        // Order matters here: an error note wins even if text or calls were collected. With
        // neither text nor calls, the reply counts as empty and the finish reason is quoted when
        // known.
        return when {
            // 响应体里带了 error：按可改错处理
            errorNote != null -> ChatOutcome.Failed(FailKind.CORRECTABLE, errorNote!!)
            answer.isNotBlank() || calls.isNotEmpty() ->
                ChatOutcome.Ok(answer.toString().ifBlank { null }, calls,
                    promptTokens, thinking.toString().ifBlank { null })
            else -> ChatOutcome.Failed(FailKind.CORRECTABLE,
                finishReason?.let { "这一轮回话是空的（$it）" } ?: "这一轮回话是空的")
        }
    }

    // 同一次回复里多个 call 交错来到——用 index 区分
    private fun mergeCalls(arr: JsonArray) {
        for (el in arr) {
            val tc = el as? JsonObject ?: continue
            val id = (tc["id"] as? JsonPrimitive)?.contentOrNullSafe()?.takeIf { it.isNotBlank() }
            // Suppose slots 0 and 1 exist. An element with an id but no index opens slot 2. An
            // element with neither goes to slot 1, the highest index. With no slots yet, both
            // cases use 0.
            val index = (tc["index"] as? JsonPrimitive)?.intOrNull
                // 有 id 但没 index 按新开槽算；都没有才追最后一槽
                ?: if (id != null) slots.size else (slots.keys.maxOrNull() ?: slots.size)
            val slot = slots.getOrPut(index) { Slot() }
            id?.let { slot.id = it }
            val fn = tc["function"] as? JsonObject
            (fn?.get("name") as? JsonPrimitive)?.contentOrNullSafe()?.let { slot.name.append(it) }
            // Argument fragments are appended raw with no parsing, so the JSON is only complete
            // once every piece for that index has arrived.
            argsPiece(fn?.get("arguments"))?.let { slot.args.append(it) }
        }
    }
    // 大多是分片字符串，也可能是整段对象——两种都收
    private fun argsPiece(el: JsonElement?): String? = when {
        el == null || el is JsonNull -> null
        // Empty string pieces are skipped. A whole object is appended as its JSON text.
        el is JsonPrimitive -> el.contentOrNullSafe()?.takeIf { it.isNotEmpty() }
        else -> el.toString()
    }

    /** 一个 tool call 正在拼的那一条。 */
    private class Slot {
        var id = ""
        val name = StringBuilder()
        val args = StringBuilder()
    }
}
