package dev.beldevio.mobile.state

/** A local ask with its tool, title and detail. */
data class LocalAsk(
    val tool: String,
    val title: String,
    val detail: String,
)
