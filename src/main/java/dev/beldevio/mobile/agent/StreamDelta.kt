/*
 * One piece of a streamed chat reply: thinking text or answer text, in arrival order.
 */
package dev.beldevio.mobile.agent

/** 流式回话里的一个增量片段：思考（reasoning_content）或正文（content）。 */
sealed interface StreamDelta {
    /** 思考过程的一段。 */
    data class Thinking(val text: String) : StreamDelta

    /** 正文的一段。 */
    data class Answer(val text: String) : StreamDelta
}
