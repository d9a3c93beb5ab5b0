/*
 * One serializable diff hunk line, pairing its operation with its text.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class DiffL3FilesItemHunksItemLinesItem(
    val op: DiffL3FilesItemHunksItemLinesItemOp,
    val text: String,
)
