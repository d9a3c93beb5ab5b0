/*
 * Defines the chat contract: chat returns a whole ChatOutcome in one call, and the default
 * chatStream wraps it. On success it replays the result through onDelta.
 */
package dev.beldevio.mobile.agent

interface LlmClient {
    suspend fun chat(req: ChatRequest, apiKey: String, baseUrl: String): ChatOutcome

    /**
     * 流式对话：和 [chat] 同义，但把思考/正文增量回调给 [onDelta]，最终还是返回完整的 [ChatOutcome]。
     *
     * 默认实现是回退：单次调用 [chat]，成功后把拿到的思考/正文各回调一次（不额外花一次调用）；
     * 失败结果原样返回、不回调。
     */
    suspend fun chatStream(
        req: ChatRequest,
        apiKey: String,
        baseUrl: String,
        onDelta: suspend (StreamDelta) -> Unit = {},
    ): ChatOutcome {
        val out = chat(req, apiKey, baseUrl)
        if (out is ChatOutcome.Ok) {
            // Thinking is sent before Answer, and a null part is skipped, so a success with
            // neither sends nothing.
            out.reasoning?.let { onDelta(StreamDelta.Thinking(it)) }
            out.text?.let { onDelta(StreamDelta.Answer(it)) }
        }
        return out
    }
}
