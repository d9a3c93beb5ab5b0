/*
 * Connection routes a backend lists in its handshake acknowledgement's required routes.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public enum class HelloAckBackendRoutesItem {
    lan,
    cloudRelay,
    selfHostedRelay,
}
