/*
 * Bundles what one chat call sends: the model name, the message history, optional tool definitions
 * as a JSON array, and a token cap.
 */
package dev.beldevio.mobile.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

data class ChatRequest(
    val model: String,
    val messages: List<ChatMsg>,
    val tools: JsonArray?,
    val maxTokens: Int,
    /** Configuración de razonamiento del modelo; vacía por defecto. */
    val thinking: JsonObject = JsonObject(emptyMap()),
    /** true si los mensajes assistant reenvían su `reasoning`. */
    val echoReasoning: Boolean = false,
)
