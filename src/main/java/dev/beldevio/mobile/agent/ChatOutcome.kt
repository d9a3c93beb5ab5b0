/*
 * A chat call yields either Ok, with nullable text, tool calls, prompt token count and reasoning,
 * or Failed with a kind and message.
 */
package dev.beldevio.mobile.agent

/**
 * Resultado de una llamada de chat: respuesta del modelo ([Ok]) o fallo ([Failed]).
 */
sealed interface ChatOutcome {
    data class Ok(
        val text: String?,
        val calls: List<ToolCall>,
        val promptTokens: Int?,
        val reasoning: String? = null,
    ) : ChatOutcome

    data class Failed(val kind: FailKind, val message: String) : ChatOutcome
}
