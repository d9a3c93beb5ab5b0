/*
 * Sorts each stream delta: thinking fills the caller-supplied builder, answers become loop events.
 */
package dev.beldevio.mobile.agent

/** Stream deltas split: thinking accumulates into [turnThinking]; non-blank answer text is
 * reported as a [AgentEvent.Streaming] event. */
internal class StreamDeltaCollector(
    private val turnThinking: StringBuilder,
    private val loop: AgentLoop,
) {
    suspend operator fun invoke(d: StreamDelta) {
        when (d) {
            is StreamDelta.Thinking -> turnThinking.append(d.text)
            is StreamDelta.Answer -> if (d.text.isNotBlank()) {
                loop.onEvent(AgentEvent.Streaming(d.text))
            }
        }
    }
}
