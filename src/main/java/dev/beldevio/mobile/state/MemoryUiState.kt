/*
 * Memory screen state; defaults mean loading, no rows, no open draft and no pending delete.
 */
package dev.beldevio.mobile.state

data class MemoryUiState(
    val rows: List<MemoryRow> = emptyList(),
    val loading: Boolean = true,
    val editing: MemoryDraft? = null,
    val pendingDelete: String? = null,
    val note: String? = null,
)
