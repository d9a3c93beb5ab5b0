/*
 * Backend identity carried in the handshake acknowledgement; each constant's name is its
 * serialized value.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/** 後端身分 */
@Serializable
public enum class HelloAckBackendBackendType {
    desktop,
    cloud,
}
