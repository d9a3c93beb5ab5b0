/*
 * Serializable outcomes of a confirm response; the lowercase constant names are the serialized
 * values.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public enum class ConfirmResponseDecision {
    allow,
    deny,
    expired,
}
