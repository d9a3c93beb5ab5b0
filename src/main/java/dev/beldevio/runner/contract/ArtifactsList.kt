/*
 * Serializable list of artifacts: taskId may be omitted, but artifacts must be present.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactsList(
    val taskId: String? = null,
    val artifacts: List<ArtifactsListArtifactsItem>,
)
