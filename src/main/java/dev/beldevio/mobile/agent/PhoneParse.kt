/*
 * Result of checking a number: the accepted value or a hint.
 */
package dev.beldevio.mobile.agent

sealed interface PhoneParse {
    data class Ok(val value: String) : PhoneParse
    data class Bad(val hint: String) : PhoneParse
}
