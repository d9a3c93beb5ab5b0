/*
 * Three risk levels for confirmation requests, serialized by their lowercase constant names.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class ConfirmRequestRisk {
    info,

    warn,

    destructive,
}
