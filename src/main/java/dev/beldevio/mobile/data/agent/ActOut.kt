/*
 * Gives a file-private, two-case outcome: a successful scene with its note, or a failure message.
 */
package dev.beldevio.mobile.data.agent

/**
 * Outcome of a screen action: either the scene read after it with a note, or a failure message.
 */
internal sealed interface ActOut {
    data class Ok(val after: Scene, val note: String) : ActOut
    data class Fail(val msg: String) : ActOut
}
