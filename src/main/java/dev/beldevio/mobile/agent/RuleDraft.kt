/*
 * Result of building a rule: either a finished Rule or a hint.
 */
package dev.beldevio.mobile.agent

sealed interface RuleDraft {
    data class Ok(
        val rule: Rule,
    ) : RuleDraft

    data class Bad(
        val hint: String,
    ) : RuleDraft
}
