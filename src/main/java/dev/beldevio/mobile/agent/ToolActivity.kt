package dev.beldevio.mobile.agent

/** One local tool step's outcome: its [title] and whether it went [ok]. */
data class ToolActivity(val title: String, val ok: Boolean)
