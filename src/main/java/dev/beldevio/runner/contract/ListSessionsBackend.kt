/*
 * Serializable backend choice, encoded by the exact constant names desktop or cloud.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class ListSessionsBackend {
    desktop,
    cloud,
}
