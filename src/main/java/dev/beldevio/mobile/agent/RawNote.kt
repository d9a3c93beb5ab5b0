package dev.beldevio.mobile.agent

/**
 * A notification plus its row identity and liveness. [key] identifies the notification;
 * [live] tells a live notification from history.
 */
data class RawNote(
    val pkg: String,
    val app: String,
    val title: String,
    val text: String,
    val postedAt: Long,
    val ongoing: Boolean,
    val hidden: Boolean,
    val key: String = "",
    val live: Boolean = false,
)
