package dev.beldevio.mobile.agent

/** A built-but-not-yet-written edit: the columns to write and what to say about them. */
data class EventEdit(val columns: Map<String, Any>, val said: List<String>)
