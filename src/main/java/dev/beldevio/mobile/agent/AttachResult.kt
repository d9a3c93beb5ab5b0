/*
 * Either a ready attachment or an AttachFail kind for attachFailNote.
 */
package dev.beldevio.mobile.agent

sealed interface AttachResult {
    data class Ready(val attachment: Attachment) : AttachResult
    data class Failed(val kind: AttachFail) : AttachResult
}
