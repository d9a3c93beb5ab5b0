/*
 * Serializable record of one conversation turn: who spoke and what.
 */
package dev.beldevio.runner.contract

@kotlinx.serialization.Serializable
data class ActivityL2SayItem(
    val role: ActivityL2SayItemRole,
    val text: kotlin.String
)
