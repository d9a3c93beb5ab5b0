package dev.beldevio.mobile.domain.model

/** A diff hunk: its start lines in the old and new file and its lines. */
data class DiffHunk(
    val oldStart: Int,
    val newStart: Int,
    val lines: List<DiffLine>,
)
