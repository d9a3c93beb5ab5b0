/*
 * Tells which side authored a SayBubble, the user or the assistant.
 */
package dev.beldevio.mobile.domain.model

enum class SayRole { USER, ASSISTANT }
