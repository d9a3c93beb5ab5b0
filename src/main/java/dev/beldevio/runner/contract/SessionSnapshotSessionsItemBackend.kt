/*
 * Backends a session entry may name; each serializes as its constant name.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class SessionSnapshotSessionsItemBackend {
    desktop,
    cloud,
}
