/*
 * Runs one question against the model with the local tools: each round sends the system text,
 * the history and the messages of this run, streams the reply's deltas through
 * StreamDeltaCollector, then runs the tool calls the model asked for through the ToolKit (a
 * CONFIRM call asks first) and feeds the results back. The run ends when the model answers
 * without calls (Done), the stop flag is seen (Stopped), or a limit from AgentSpec is hit
 * (Aborted). Failed model calls are retried with backoff unless they are fatal.
 */
package dev.beldevio.mobile.agent

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** 停止旗的轮询间隔。 */
private const val STOP_POLL_MS = 100L

/** 本机助手的系统提示；记忆块接在后面。 */
private const val SYSTEM_TEXT =
    "你是这台手机上的本机助手，用下面给的工具在手机上替用户做事。" +
        "要做事就调工具，别只用文字描述做法；拿到工具结果后据实回答，做不到的照实说。" +
        "回答用用户的语言，简短。"

/**
 * 一问一答的工具循环：发请求 → 流式收增量 → 按策略执行工具调用 → 结果回填 → 再发，直到模型不再调工具。
 *
 * [onEvent] 由 [StreamDeltaCollector] 直接调用，把正文增量报成 [AgentEvent.Streaming]。
 */
class AgentLoop(
    private val client: LlmClient,
    private val toolkit: ToolKit,
    private val model: CustomModelDef?,
    private val memoryBlock: String,
    private val confirm: suspend (ToolCall, ToolAsk) -> Boolean = ApproveAllTools()::invoke,
    internal val onEvent: (AgentEvent) -> Unit,
) {
    /** 上一轮请求的 prompt token 数（供应商报了才有）。 */
    private var lastPromptTokens: Int? = null

    /** 为腾上下文从最旧一端丢掉的历史条数。 */
    private var trimmed = 0

    suspend fun run(
        text: String,
        history: List<ChatMsg>,
        stop: StopFlag,
        images: List<String> = emptyList(),
    ): AgentOutcome {
        val model = model
            ?: return AgentOutcome.Aborted(AbortReason.NO_MODEL, "还没选模型，本机助手问不出话", emptyList())
        val fresh = mutableListOf(ChatMsg.user(text, images))
        val system = ChatMsg.system("$SYSTEM_TEXT\n\n$memoryBlock")
        val plan = planThinking(model.baseUrl, model.model, null, MAX_OUTPUT_TOKENS)
        val tools = toolkit.specs().takeIf { toolkit.hasAny() }
        val window = model.contextWindow ?: DEFAULT_CONTEXT_WINDOW
        val seen = HashMap<String, Int>()
        var misses = 0
        var fatal = 0
        var guidance = 0
        // 按停时回报「做到哪了」：最近说过的话，没有就是做过的步骤。
        var said: String? = null
        val done = ArrayList<String>()
        fun partial() = said ?: done.takeIf { it.isNotEmpty() }?.joinToString("、")

        repeat(MAX_TURNS) {
            if (stop.stopped) return AgentOutcome.Stopped(partial(), fresh)
            compact(history, listOf(system) + fresh, window)
            val req = ChatRequest(
                model = model.model,
                messages = listOf(system) + history.drop(trimmed) + fresh,
                tools = tools,
                maxTokens = MAX_OUTPUT_TOKENS,
                thinking = plan.params,
                echoReasoning = plan.echoReasoning,
            )
            val thinking = StringBuilder()
            val answer = StringBuilder()
            val collector = StreamDeltaCollector(thinking, this)
            val out = streamUnlessStopped(model, req, stop) { d ->
                if (d is StreamDelta.Answer) answer.append(d.text)
                collector(d)
            }
            if (out == null || stop.stopped) {
                return AgentOutcome.Stopped(answer.toString().ifBlank { null } ?: partial(), fresh)
            }
            when (out) {
                is ChatOutcome.Failed -> {
                    // 致命（Key 错、欠费、模型不存在）重试也没用，当场收；其余退避后重试。
                    if (out.kind == FailKind.FATAL) {
                        return AgentOutcome.Aborted(AbortReason.FATAL_ERRORS, out.message, fresh)
                    }
                    misses++
                    if (misses >= MAX_FATAL_ERRORS) {
                        return AgentOutcome.Aborted(AbortReason.FATAL_ERRORS, out.message, fresh)
                    }
                    onEvent(AgentEvent.Retrying(out.message, misses, MAX_FATAL_ERRORS))
                    if (!pause(retryBackoffMs(misses), stop)) return AgentOutcome.Stopped(partial(), fresh)
                }
                is ChatOutcome.Ok -> {
                    misses = 0
                    lastPromptTokens = out.promptTokens
                    val reply = out.text?.trim().orEmpty()
                    val reasoning = out.reasoning ?: thinking.toString().ifBlank { null }
                    fresh += ChatMsg.assistant(reply, out.calls, reasoning)
                    if (out.calls.isEmpty()) return AgentOutcome.Done(reply, fresh)
                    // 带着工具调用说的话单独成一条。
                    if (reply.isNotBlank()) {
                        said = reply
                        onEvent(AgentEvent.Say(reply))
                    }
                    for (call in out.calls) {
                        val title = toolkit.titleOf(call)
                        val key = noopFingerprint(call)
                        val times = (seen[key] ?: 0) + 1
                        seen[key] = times
                        if (times > MAX_NOOP) {
                            return AgentOutcome.Aborted(
                                AbortReason.NOOP,
                                "同一步「$title」原样做了 $times 次还没进展，先停下来",
                                fresh,
                            )
                        }
                        val result = runCall(call)
                        if (stop.stopped) return AgentOutcome.Stopped(partial(), fresh)
                        fresh += ChatMsg.tool(call.id, call.name, clampToolResult(result.content))
                        val ok = result is ToolResult.Done
                        if (ok) done += title
                        val detail = (result as? ToolResult.Done)?.ledgerLine ?: result.content
                        onEvent(AgentEvent.Step(AgentStep(title, ok, detail)))
                        (result as? ToolResult.Done)?.artifact?.let { onEvent(AgentEvent.Artifact(it.name, it.bytes)) }
                        if (result is ToolResult.Failed) {
                            if (result.correctable) guidance++ else fatal++
                            if (fatal >= MAX_FATAL_ERRORS) {
                                return AgentOutcome.Aborted(AbortReason.FATAL_ERRORS, result.content, fresh)
                            }
                            if (guidance >= MAX_GUIDANCE_ERRORS) {
                                return AgentOutcome.Aborted(AbortReason.GUIDANCE_ERRORS, result.content, fresh)
                            }
                        }
                    }
                }
            }
        }
        return AgentOutcome.Aborted(AbortReason.TURN_LIMIT, "来回 $MAX_TURNS 轮还没做完，先停在这儿", fresh)
    }

    /** 按工具策略执行一次调用：CONFIRM 先问，不同意就回一句拒绝给模型。 */
    private suspend fun runCall(call: ToolCall): ToolResult = when (toolkit.policyOfCall(call)) {
        ToolPolicy.UNSUPPORTED ->
            ToolResult.Rejected("「${toolkit.titleOf(call)}」在这台手机上用不了。照实告诉用户。")
        ToolPolicy.CONFIRM ->
            if (confirm(call, toolkit.askOf(call))) toolkit.dispatch(call)
            else ToolResult.Rejected("用户没同意「${toolkit.titleOf(call)}」，这一步没做。别再原样重试，问问用户想怎么办。")
        // 未知工具也交给 dispatch：它回一句带可用工具名的失败。
        ToolPolicy.DIRECT, null -> toolkit.dispatch(call)
    }

    /**
     * 流式调一次模型；停止旗一立起就取消这次调用并返回 null。
     */
    private suspend fun streamUnlessStopped(
        model: CustomModelDef,
        req: ChatRequest,
        stop: StopFlag,
        onDelta: suspend (StreamDelta) -> Unit,
    ): ChatOutcome? = coroutineScope {
        val call = async { client.chatStream(req, model.apiKey, model.baseUrl, onDelta) }
        val watch = launch {
            while (!stop.stopped) delay(STOP_POLL_MS)
            call.cancel()
        }
        try {
            call.await()
        } catch (e: CancellationException) {
            // 外层被取消时照样抛出；只有我们自己按停取消的那次当作 null。
            ensureActive()
            null
        } finally {
            watch.cancel()
        }
    }

    /** 退避等待；等待中按了停就返回 false。 */
    private suspend fun pause(ms: Long, stop: StopFlag): Boolean {
        var left = ms
        while (left > 0) {
            if (stop.stopped) return false
            delay(minOf(left, STOP_POLL_MS))
            left -= STOP_POLL_MS
        }
        return !stop.stopped
    }

    /**
     * 上一轮 prompt 占到窗口的 [COMPACT_AT] 时，从最旧的历史丢起，按字数估算降到 [COMPACT_TARGET]。
     */
    private fun compact(history: List<ChatMsg>, rest: List<ChatMsg>, window: Int) {
        val used = lastPromptTokens ?: return
        if (used < window * COMPACT_AT || trimmed >= history.size) return
        val chars = (history.drop(trimmed) + rest).sumOf { it.text.length }.coerceAtLeast(1)
        val perChar = used.toDouble() / chars
        var over = used - window * COMPACT_TARGET
        while (over > 0 && trimmed < history.size) {
            over -= history[trimmed].text.length * perChar
            trimmed++
        }
        // 下一轮回话报来新的用量前不再估。
        lastPromptTokens = null
    }
}
