/*
 * Serializable data class with backend and paired fields; serverTime and declined default to null,
 * so decoded input may omit them.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public data class HelloAck(
    val backend: HelloAckBackend,
    val paired: Boolean,
    val serverTime: Long? = null,
    val declined: HelloAckDeclined? = null,
)
