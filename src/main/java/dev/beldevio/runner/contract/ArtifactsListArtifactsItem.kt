/*
 * Serializable artifact list entry; bytes, updatedAt and fetchHandle default to null, so encoded
 * input may omit them.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactsListArtifactsItem(
    val id: String,
    val name: String,
    val kind: ArtifactsListArtifactsItemKind,
    val status: ArtifactsListArtifactsItemStatus,
    val bytes: Long? = null,
    val updatedAt: Long? = null,
    val fetchHandle: String? = null,
)
