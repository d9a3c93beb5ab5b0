package dev.beldevio.mobile.data.store

/** A saved artifact: its path, name and size in bytes. */
data class SavedArtifact(val path: String, val name: String, val bytes: Int)
