/*
 * Serializable heartbeat carrying a round-trip hint in milliseconds and an optional route.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class Heartbeat(
    val rttHintMs: Long,
    val route: HeartbeatRoute? = null,
)
