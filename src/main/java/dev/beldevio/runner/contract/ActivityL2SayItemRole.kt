/*
 * Serializable speaker roles, encoded by their lowercase constant names by default.
 */
package dev.beldevio.runner.contract

@kotlinx.serialization.Serializable
enum class ActivityL2SayItemRole {
    user,
    assistant;

    companion object {
    }
}
