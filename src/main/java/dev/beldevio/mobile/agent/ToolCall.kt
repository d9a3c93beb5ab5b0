package dev.beldevio.mobile.agent

/** One tool call the model asked for; [id] pairs the result back to it. */
data class ToolCall(val id: String, val name: String, val argsJson: String)
