/*
 * Represents one conversation message tagged by a role string; the companion factories fix the
 * role and fill only the fields that role uses, leaving the rest at their empty or null defaults.
 */
package dev.beldevio.mobile.agent

/**
 * Un mensaje de la conversación con el modelo.
 *
 * @property images vacío salvo en mensajes user que adjuntan imágenes.
 */
data class ChatMsg(
    val role: String,
    val text: String,
    val calls: List<ToolCall> = emptyList(),
    val callId: String? = null,
    val name: String? = null,
    val reasoning: String? = null,
    val images: List<String> = emptyList(),
) {
    companion object {
        fun system(text: String) = ChatMsg("system", text)
        fun user(text: String, images: List<String> = emptyList()) = ChatMsg("user", text, images = images)
        fun assistant(text: String, calls: List<ToolCall> = emptyList(), reasoning: String? = null) =
            ChatMsg("assistant", text, calls, reasoning = reasoning)
        /**
         * Tool results link back to the call they answer through callId and name.
         */
        fun tool(callId: String, name: String, text: String) = ChatMsg("tool", text, callId = callId, name = name)
    }
}
