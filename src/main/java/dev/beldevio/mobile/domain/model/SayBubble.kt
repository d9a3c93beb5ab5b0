/*
 * Holds one chat bubble: speaker role, text, timestamp defaulting to zero, optional image.
 */
package dev.beldevio.mobile.domain.model

data class SayBubble(
    val role: SayRole,
    val text: String,
    val at: Long = 0L,
    // Image attached to this bubble, or null when there is none.
    val image: String? = null,
)
