/*
 * Platform choices for the greeting; the lowercase constant names are the serialized strings.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class HelloClientPlatform {
    android,

    ios,
}
