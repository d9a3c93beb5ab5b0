/*
 * Capabilities a push token registration may declare, serialized by their constant names.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public enum class PushTokenRegisterCapabilitiesItem {
    wake,
    backgroundDelivery,
    highPriorityAllowed,
}
