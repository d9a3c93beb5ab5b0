/*
 * Serializable set of progress states whose constant names are their serialized values.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class ProgressL1State {
    idle,
    planning,
    running,
    awaitingConfirm,
    done,
    failed,
    cancelled,
}
