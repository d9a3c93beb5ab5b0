/*
 * Serializable piece of an artifact's content at a byte offset, with an optional total size and
 * final flag.
 */
package dev.beldevio.runner.contract

@kotlinx.serialization.Serializable
public data class ArtifactChunk(
  val artifactId: String,
  val offset: Long,
  val bytes: String,
  val totalBytes: Long? = null,
  val final: Boolean? = null,
)
