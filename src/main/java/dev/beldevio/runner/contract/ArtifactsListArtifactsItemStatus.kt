/*
 * Serializable artifact states, read and written under these lowercase constant names.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class ArtifactsListArtifactsItemStatus { generating, ready, failed }
