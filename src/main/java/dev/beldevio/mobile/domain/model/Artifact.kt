/*
 * Describes one artifact: its kind, readiness flag, nullable byte size and update time.
 */
package dev.beldevio.mobile.domain.model

data class Artifact(
    val id: String,
    val name: String,
    val kind: ArtifactKind,
    val ready: Boolean,
    val bytes: Long?,
    val updatedAt: Long,
)
