/*
 * Models drafting an email as two outcomes: a complete send with its preview, or a hint naming
 * what to correct.
 */
package dev.beldevio.mobile.agent

/** A confirmable send: the recipient, subject and body plus the preview shown for it. */
sealed interface EmailPlan {
    data class Ok(val to: String, val subject: String, val body: String, val preview: String) : EmailPlan
    /** Correctable miswrite; [hint] says what to fix. */
    data class Bad(val hint: String) : EmailPlan
}
