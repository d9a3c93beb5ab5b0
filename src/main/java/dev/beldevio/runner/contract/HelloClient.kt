/*
 * Serializable greeting from a client: protocol version, platform and app version are required,
 * while device, credential, pairing and push fields default to null when absent.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class HelloClient(
    val protocolVersion: String,
    val platform: HelloClientPlatform,
    val appVersion: String,
    val deviceName: String? = null,
    val deviceCredential: String? = null,
    val keyExchangeCredential: String? = null,
    val pairingNonce: String? = null,
    val pushToken: String? = null,
)
