/*
 * Outcome of resolving a time phrase into a zone-less LocalDateTime, or a rejection with a hint.
 */
package dev.beldevio.mobile.agent

import java.time.LocalDateTime

/** [WhenParse.At] = the resolved datetime + the line to say; [WhenParse.Bad] = a hint why not. */
sealed interface WhenParse {
    data class At(val at: LocalDateTime, val said: String) : WhenParse
    data class Bad(val hint: String) : WhenParse
}
