/*
 * Serializable record holding an algorithm name, a device string and a signature value.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public data class DeviceSignature(
    val alg: String,
    val device: String,
    val value: String,
)
