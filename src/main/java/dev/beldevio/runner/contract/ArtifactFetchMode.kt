/*
 * Defines the two fetch modes, serialized under their exact lowercase constant names.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class ArtifactFetchMode {
    preview,
    download,
}
