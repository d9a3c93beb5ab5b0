package dev.beldevio.mobile.domain.repo

/**
 * Downloaded artifact payload. `partial` marks bytes that do not cover the
 * whole artifact.
 */
data class ArtifactBytes(val name: String, val bytes: ByteArray, val mime: String, val partial: Boolean)
