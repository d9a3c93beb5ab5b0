package dev.beldevio.mobile.agent

/** A yes/no question to the local user: [title] is what the agent wants to do, [detail] is why. */
data class ToolAsk(val title: String, val detail: String)
