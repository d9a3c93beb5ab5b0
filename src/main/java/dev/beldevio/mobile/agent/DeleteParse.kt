/*
 * Gives a delete parse exactly two outcomes, so an exhaustive when handles both.
 */
package dev.beldevio.mobile.agent

/** A parsed delete request: its human handle on success, or a hint on failure. */
sealed interface DeleteParse {
    data class Ok(val said: String) : DeleteParse
    data class Bad(val hint: String) : DeleteParse
}
