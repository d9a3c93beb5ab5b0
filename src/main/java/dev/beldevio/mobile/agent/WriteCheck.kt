/*
 * Verdict on a proposed write; only Ok carries data to write, and Bad carries only the reason.
 */
package dev.beldevio.mobile.agent

/** [WriteCheck.Ok] = the name + the content to write; [WriteCheck.Bad] = the reason it can't be written. */
sealed interface WriteCheck {
    data class Ok(val name: String, val content: String) : WriteCheck
    data class Bad(val reason: String) : WriteCheck
}
