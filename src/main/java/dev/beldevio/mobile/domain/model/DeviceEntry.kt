/*
 * Holds one device's id, name, backend type, and online and paired flags.
 */
package dev.beldevio.mobile.domain.model

data class DeviceEntry(
    val id: String,
    val name: String,
    val backend: BackendType,
    val online: Boolean,
    val paired: Boolean,
)
