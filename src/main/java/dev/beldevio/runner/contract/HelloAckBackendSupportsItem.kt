/*
 * Capabilities a backend may advertise in its handshake acknowledgement; the whole list is
 * optional there.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public enum class HelloAckBackendSupportsItem {
    progressL3Diff,
    artifactFetch,
    e2eEncryption,
    multiTask,
    resume,
    pushWakeup,
    automations,
}
