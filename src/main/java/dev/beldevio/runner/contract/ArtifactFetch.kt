/*
 * Serializable request for one artifact by id; mode, offset and maxBytes may be omitted,
 * defaulting to null.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactFetch(
    val artifactId: String,
    val mode: ArtifactFetchMode? = null,
    val offset: Long? = null,
    val maxBytes: Long? = null,
)
