/*
 * One file's diff: path, added and deleted counts, binary flag, and hunks.
 */
package dev.beldevio.mobile.domain.model

data class DiffFile(
    val path: String,
    val added: Int,
    val deleted: Int,
    val binary: Boolean,
    val hunks: List<DiffHunk>,
)
