/*
 * Serializable routes a heartbeat reports; each encodes by its constant name.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class HeartbeatRoute {
    lan,
    cloudRelay,
    selfHostedRelay,
}
