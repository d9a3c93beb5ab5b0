/*
 * Sealed three-way probe outcome; only Supported may omit its text, since note is nullable.
 */
package dev.beldevio.mobile.agent

/** Outcome of a support probe. */
sealed interface ProbeVerdict {
    data class Supported(val note: String?) : ProbeVerdict
    data class Unsupported(val reason: String) : ProbeVerdict
    data class Unknown(val reason: String) : ProbeVerdict
}
