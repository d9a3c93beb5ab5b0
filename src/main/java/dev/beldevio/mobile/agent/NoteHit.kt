/*
 * Lookup result for a note: one match, several candidates, or none.
 */
package dev.beldevio.mobile.agent

sealed interface NoteHit {
    data class Found(val note: RawNote) : NoteHit
    data class Ambiguous(val notes: List<RawNote>) : NoteHit
    data object Missing : NoteHit
}
