/*
 * Serializable data class holding a single HelloClient value under the field client.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public data class Hello(
    val client: HelloClient,
)
