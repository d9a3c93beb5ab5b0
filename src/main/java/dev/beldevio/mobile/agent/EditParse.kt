/*
 * Sealed two-case result of parsing an edit, so an exhaustive when must handle both.
 */
package dev.beldevio.mobile.agent

/**
 * A parsed edit request:
 * - [Ok.edit] is the change to make.
 * - [Ok.seriesNote] is a note about how the change relates to a recurring series.
 * - [Bad.hint] explains why the request could not be parsed.
 */
sealed interface EditParse {
    /**
     * seriesNote is non-nullable, so every Ok carries one alongside its edit.
     */
    data class Ok(val edit: EventEdit, val seriesNote: String) : EditParse
    data class Bad(val hint: String) : EditParse
}
