/*
 * Sealed validation result: a path split into segments, or a rejection reason.
 */
package dev.beldevio.mobile.agent

/** Outcome of validating a relative path. */
sealed interface RelPath {
    data class Ok(val segments: List<String>) : RelPath
    data class Bad(val reason: String) : RelPath
}
