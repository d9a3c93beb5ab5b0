package dev.beldevio.mobile.data.store

/** The persisted grant: the tree URI, its display name, and when it was granted. */
data class VaultGrant(
    val uri: String,
    val label: String,
    val grantedAt: Long,
)
