/*
 * Verdict on pinning an artifact to the home screen; Ok carries the file name to pin, Bad only the
 * reason handed to the model.
 */
package dev.beldevio.mobile.agent

/** [PinCheck.Ok] = the name to pin; [PinCheck.Bad] = why it can't be pinned. */
sealed interface PinCheck {
    data class Ok(val name: String) : PinCheck
    data class Bad(val reason: String) : PinCheck
}
